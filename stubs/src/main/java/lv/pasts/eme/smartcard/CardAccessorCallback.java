/*
 * Stand-in for the PKI library's card callback, written for this project from its callers:
 * asks the user for a card PIN and for the certificate to use; null means cancelled.
 */
package lv.pasts.eme.smartcard;

import java.security.cert.X509Certificate;

import lv.pasts.eme.security.CertificateEntry;

public interface CardAccessorCallback {

    char[] getCardPIN(String tokenSerial, String tokenLabel, long keyID, X509Certificate certificate, boolean isRepeat);

    CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] entries);

    CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] entries);
}
