/*
 * Stand-in for the signing library's SHA-1 collision detection, written for this project from its callers:
 * a plain SHA-1 digest of a file; isCollision() is false only because no collision detection is done here.
 */
package lv.eparaksts.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1DC {

    private final byte[] digest;

    private SHA1DC(byte[] digest) {
        this.digest = digest;
    }

    public static SHA1DC digest(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return new SHA1DC(md.digest());
    }

    public byte[] getDigest() {
        return digest.clone();
    }

    /** Always false: this stand-in does no collision detection. */
    public boolean isCollision() {
        return false;
    }
}
