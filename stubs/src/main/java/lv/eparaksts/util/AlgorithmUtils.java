/*
 * Stand-in for the signing library's algorithm name helper, written for this project from its callers:
 * turns digest names such as "SHA256" into the JCA form "SHA-256".
 */
package lv.eparaksts.util;

import java.util.Locale;

public final class AlgorithmUtils {

    private AlgorithmUtils() {
    }

    /** "SHA1"/"SHA256"/"sha-384" give "SHA-1"/"SHA-256"/"SHA-384"; other names are upper-cased only. */
    public static String normalizeMessageDigestAlgName(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.matches("SHA\\d+")) {
            return "SHA-" + n.substring(3);
        }
        return n;
    }
}
