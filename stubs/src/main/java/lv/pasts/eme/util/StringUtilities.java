/*
 * Stand-in for the PKI library's string helpers, written for this project from its callers:
 * lowercase hex of bytes and serial numbers, hex parsing, and spaced hex for display.
 */
package lv.pasts.eme.util;

import java.math.BigInteger;

public final class StringUtilities {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private StringUtilities() {
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    public static String hex(BigInteger value) {
        String s = value.toString(16);
        return (s.length() % 2 == 0) ? s : "0" + s;
    }

    public static byte[] hexToBytes(String hex) {
        String s = hex.trim();
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Hex bytes separated by spaces, on one line. */
    public static String hexSplitted(byte[] data) {
        return hexSplitted(data, 0);
    }

    /** Hex bytes separated by spaces, with a line break after every bytesPerLine bytes (0 = no breaks). */
    public static String hexSplitted(byte[] data, int bytesPerLine) {
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append((bytesPerLine > 0 && i % bytesPerLine == 0) ? '\n' : ' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]).append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
