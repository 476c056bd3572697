/*
 * Stand-in for the PKCS#11 library's PIN callback, written for this project from its callers:
 * asks the user for the PIN of a token; null means cancelled.
 */
package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

public interface CryptoTokenCallback {

    char[] getUserPIN(CryptoTokenInfo info, long keyID, X509Certificate certificate, boolean isRepeat);
}
