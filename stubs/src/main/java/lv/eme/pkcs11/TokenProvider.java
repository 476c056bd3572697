/*
 * Stand-in for the PKCS#11 library's JCA provider, written for this project from its callers:
 * registers "EME-PKCS#11", whose Signature services sign with token keys (CryptoTokenPrivateKey).
 */
package lv.eme.pkcs11;

import java.security.Provider;
import java.security.Security;

public final class TokenProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "EME-PKCS#11";

    private static final String[] SIGNATURES = {"NONEwithRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA",
        "SHA384withRSA", "SHA512withRSA", "RSASSA-PSS", "NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA",
        "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"};

    private TokenProvider() {
        super(NAME, "1.0", "Signatures with the keys of the software card");
        for (String alg : SIGNATURES) {
            putService(new TokenService(this, alg));
        }
    }

    /** Adds the provider once, after the JRE's own providers. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new TokenProvider());
        }
    }

    /** Offered only for token keys, so other keys go to the JRE's providers. */
    private static final class TokenService extends Provider.Service {

        TokenService(Provider provider, String algorithm) {
            super(provider, "Signature", algorithm, TokenSignature.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return new TokenSignature(getAlgorithm());
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof CryptoTokenPrivateKey;
        }
    }
}
