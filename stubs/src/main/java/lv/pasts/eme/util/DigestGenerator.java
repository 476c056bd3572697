/*
 * Stand-in for the PKI library's digest helper, written for this project from its callers:
 * message digests of byte arrays and files with java.security.MessageDigest.
 */
package lv.pasts.eme.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestGenerator {

    private DigestGenerator() {
    }

    public static byte[] digestSHA1(byte[] data) {
        return digest(data, "SHA-1");
    }

    public static byte[] digest(byte[] data, String algorithm) {
        return newDigest(algorithm).digest(data);
    }

    public static byte[] digest(File file, String algorithm) {
        MessageDigest md = newDigest(algorithm);
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return md.digest();
    }

    /** Accepts JCA names ("SHA-256") and the short forms without a dash ("SHA256"). */
    static MessageDigest newDigest(String algorithm) {
        String name = algorithm.toUpperCase().matches("SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("unknown digest algorithm: " + algorithm, e);
        }
    }
}
