/*
 * Presents a certificate-backed token key as an RSA key: the modulus is read from the
 * certificate's RSA public key, which forCertificate ensures, and getParams returns null, so no
 * extra parameters are offered.
 */
package lv.synerix.signanywhere.flow;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

class TokenRSAKey extends TokenKey implements RSAKey {
  private static final long serialVersionUID = -3610398136096980297L;

  TokenRSAKey(Certificate cert) {
    super(cert);
  }

  @Override
  public BigInteger getModulus() {
    RSAPublicKey pub = (RSAPublicKey) this.getPublicKey();
    return pub.getModulus();
  }

  @Override
  public AlgorithmParameterSpec getParams() {
    return null;
  }
}
