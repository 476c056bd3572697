/*
 * Stand-in for the PKCS#11 library's signature engine, written for this project from its callers:
 * signs with the unlocked software key of a token through the JRE's own signature of the same name.
 */
package lv.eme.pkcs11;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Forwards signing to the JRE's Signature of the same algorithm name. initSign accepts only a
 * CryptoTokenPrivateKey and passes its wrapped key to a new delegate, which first gets any
 * parameters set before init. update, sign and verify go straight to that delegate, and throw
 * SignatureException until an init has run.
 */
final class TokenSignature extends SignatureSpi {

    private final String algorithm;
    private AlgorithmParameterSpec params;
    private Signature delegate;

    TokenSignature(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof CryptoTokenPrivateKey)) {
            throw new InvalidKeyException("not a token key: " + privateKey);
        }
        try {
            delegate = Signature.getInstance(algorithm);
            if (params != null) {
                delegate.setParameter(params);
            }
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        delegate.initSign(((CryptoTokenPrivateKey) privateKey).getKey());
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            delegate = Signature.getInstance(algorithm);
            if (params != null) {
                delegate.setParameter(params);
            }
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        delegate.initVerify(publicKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        delegate().update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        delegate().update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return delegate().sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return delegate().verify(sigBytes);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec spec) throws java.security.InvalidAlgorithmParameterException {
        params = spec;
        if (delegate != null) {
            delegate.setParameter(spec);
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return delegate != null ? delegate.getParameters() : null;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("not supported: " + param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("not supported: " + param);
    }

    private Signature delegate() throws SignatureException {
        if (delegate == null) {
            throw new SignatureException("not initialized");
        }
        return delegate;
    }
}
