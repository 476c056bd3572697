/*
 * Stand-in for the PKCS#11 library's private key handle, written for this project from its callers:
 * a key unlocked with the token's PIN; it signs only through the "EME-PKCS#11" provider.
 */
package lv.eme.pkcs11;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;

public class CryptoTokenPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient CryptoToken token;
    private final transient PrivateKey key;

    private CryptoTokenPrivateKey(CryptoToken token, PrivateKey key) {
        this.token = token;
        this.key = key;
    }

    /** RSA and EC handles tell their size (as PKCS#11 keys do), which TLS needs to pick a scheme. */
    static CryptoTokenPrivateKey of(CryptoToken token, PrivateKey key) {
        if (key instanceof RSAKey) {
            return new Rsa(token, key);
        }
        if (key instanceof ECKey) {
            return new Ec(token, key);
        }
        return new CryptoTokenPrivateKey(token, key);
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

    private static final class Rsa extends CryptoTokenPrivateKey implements RSAKey {

        private static final long serialVersionUID = 1L;

        Rsa(CryptoToken token, PrivateKey key) {
            super(token, key);
        }

        @Override
        public BigInteger getModulus() {
            return ((RSAKey) getKey()).getModulus();
        }
    }

    private static final class Ec extends CryptoTokenPrivateKey implements ECKey {

        private static final long serialVersionUID = 1L;

        Ec(CryptoToken token, PrivateKey key) {
            super(token, key);
        }

        @Override
        public ECParameterSpec getParams() {
            return ((ECKey) getKey()).getParams();
        }
    }
}
