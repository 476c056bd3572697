/*
 * Stand-in for the PKCS#11 library's certificate object, written for this project from its callers:
 * a certificate stored on a token.
 */
package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

public class CryptoTokenCertificate {

    private final CryptoToken token;
    private final X509Certificate certificate;

    CryptoTokenCertificate(CryptoToken token, X509Certificate certificate) {
        this.token = token;
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    CryptoToken getToken() {
        return token;
    }
}
