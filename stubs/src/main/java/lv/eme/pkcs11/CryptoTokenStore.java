/*
 * Stand-in for the PKCS#11 library's token lookup, written for this project from its callers:
 * finds the token that holds the certificate of a card alias (label and serial in the alias).
 */
package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

import lv.pasts.eme.security.CertificateEntry;

public final class CryptoTokenStore {

    private static final CryptoTokenStore INSTANCE = new CryptoTokenStore();

    private CryptoTokenStore() {
    }

    public static CryptoTokenStore getInstance() {
        return INSTANCE;
    }

    /** The token whose certificate has this alias, or null. */
    public CryptoToken getToken(String alias) {
        for (CryptoToken token : TokenManager.getInstance().getAvailableTokens(true)) {
            for (CryptoTokenCertificate c : token.getCertificates()) {
                X509Certificate cert = c.getCertificate();
                String a = CertificateEntry.formatAlias(token.getTokenLabel(), token.getTokenSerial(), null, cert);
                if (a.equals(alias)) {
                    return token;
                }
            }
        }
        return null;
    }
}
