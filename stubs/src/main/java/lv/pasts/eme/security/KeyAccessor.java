/*
 * Stand-in for the PKI library's key access interface, written for this project from its callers:
 * choose, read and use the authentication and signing keys of a key source (card or remote service).
 */
package lv.pasts.eme.security;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface KeyAccessor {

    boolean containsAlias(String alias);

    X509Certificate getCertificate(String alias);

    CertificateEntry[] getClientAuthenticationCertificateEntries();

    CertificateEntry[] getDocumentSigningCertificateEntries();

    KeyStore.Builder getKeyStoreBuilder(String alias);

    PrivateKey getPrivateKey(String alias);

    /** The alias the user chose, or null when cancelled. */
    String selectClientAuthenticationCertificate();

    /** The alias the user chose, or null when cancelled. */
    String selectDocumentSigningCertificate();

    byte[] signData(byte[] data, String alias);
}
