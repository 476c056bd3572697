/*
 * Stand-in for the signing library's SHA-1 with collision detection, written for this project from its callers:
 * the digest of a file, handed on to JGit's SHA-1, which detects collision attacks (SHAttered-style) while hashing.
 */
package lv.eparaksts.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.jgit.util.sha1.SHA1;
import org.eclipse.jgit.util.sha1.Sha1CollisionException;

public final class SHA1DC {

    private final boolean collision;

    private SHA1DC(boolean collision) {
        this.collision = collision;
    }

    public static SHA1DC digest(File file) throws IOException {
        SHA1 sha1 = SHA1.newInstance().setDetectCollision(true);
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            for (int n; (n = in.read(buffer)) != -1;) {
                sha1.update(buffer, 0, n);
            }
        }
        try {
            sha1.digest();
            return new SHA1DC(false);
        } catch (Sha1CollisionException e) {
            return new SHA1DC(true);
        }
    }

    /** True when the file carries a SHA-1 collision attack. */
    public boolean isCollision() {
        return collision;
    }
}
