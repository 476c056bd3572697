/*
 * Stand-in for the PKI library's Base64 codec, written for this project from its callers:
 * standard Base64 encoding, decoding that skips line breaks and other whitespace.
 */
package lv.pasts.eme.util;

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
