/*
 * Stand-in for the PKI library's certificate entry, written for this project from its callers:
 * a certificate with its alias; card aliases carry the token label and serial (formatAlias).
 */
package lv.pasts.eme.security;

import java.security.cert.X509Certificate;

public class CertificateEntry {

    private static final String SEPARATOR = "|";

    private final String alias;
    private final X509Certificate certificate;

    public CertificateEntry(String alias, X509Certificate certificate) {
        this.alias = alias;
        this.certificate = certificate;
    }

    /** "label|serial|keyId|certificate serial in hex"; keyId may be null (empty). */
    public static String formatAlias(String tokenLabel, String tokenSerial, String keyId, X509Certificate cert) {
        return tokenLabel + SEPARATOR + tokenSerial + SEPARATOR + (keyId != null ? keyId : "") + SEPARATOR
                + cert.getSerialNumber().toString(16);
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The token label of a card alias, else null. */
    public String getTokenLabel() {
        String[] parts = parts();
        if (parts == null) {
            return null;
        }
        return alias.substring(0, alias.length() - parts[1].length() - parts[2].length() - parts[3].length() - 3);
    }

    /** The token serial of a card alias, else null. */
    public String getTokenSerial() {
        String[] parts = parts();
        return parts != null ? parts[1] : null;
    }

    /** The last three fields of a card alias (index 1..3), or null if the alias has fewer. */
    private String[] parts() {
        if (alias == null) {
            return null;
        }
        String[] p = alias.split("\\|", -1);
        if (p.length < 4) {
            return null;
        }
        return new String[] {null, p[p.length - 3], p[p.length - 2], p[p.length - 1]};
    }

    @Override
    public String toString() {
        return alias;
    }
}
