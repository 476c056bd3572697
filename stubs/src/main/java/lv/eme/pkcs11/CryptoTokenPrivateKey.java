/*
 * Stand-in for the PKCS#11 library's private key handle, written for this project from its callers:
 * a key unlocked with the token's PIN; it signs only through the "EME-PKCS#11" provider.
 */
package lv.eme.pkcs11;

import java.security.PrivateKey;

public class CryptoTokenPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient CryptoToken token;
    private final transient PrivateKey key;

    CryptoTokenPrivateKey(CryptoToken token, PrivateKey key) {
        this.token = token;
        this.key = key;
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /** The key does not leave the token. */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    CryptoToken getToken() {
        return token;
    }

    PrivateKey getKey() {
        return key;
    }
}
