/*
 * Presents a certificate-backed token key as an EC key: getParams returns the curve parameters of
 * the certificate's public key, and forCertificate picks this class only for an ECPublicKey.
 */
package lv.synerix.signanywhere.flow;

import java.security.cert.Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

class TokenECKey extends TokenKey implements ECKey {
  private static final long serialVersionUID = -1355135121091524029L;

  TokenECKey(Certificate cert) {
    super(cert);
  }

  @Override
  public ECParameterSpec getParams() {
    ECPublicKey pub = (ECPublicKey) this.getPublicKey();
    return pub.getParams();
  }
}
