/*
 * Stands in for a private key that is known only through its certificate. It carries no key
 * material, so getEncoded and getFormat return null, and every query reads the certificate's
 * public key. forCertificate picks the RSA or EC subclass from that public key and returns null
 * for any other kind. signatureAlgorithm turns the key algorithm into a raw-signature name such as
 * NONEwithRSA or NONEwithECDSA.
 */
package lv.synerix.signanywhere.flow;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

public abstract class TokenKey implements PrivateKey {
  private static final long serialVersionUID = -4660340937401539355L;
  protected Certificate certificate;

  public static TokenKey forCertificate(Certificate cert) {
    PublicKey pub = cert.getPublicKey();
    if (pub instanceof RSAPublicKey) {
      return new TokenRSAKey(cert);
    } else {
      return pub instanceof ECPublicKey ? new TokenECKey(cert) : null;
    }
  }

  protected TokenKey(Certificate cert) {
    this.certificate = cert;
  }

  @Override
  public String getAlgorithm() {
    return this.getPublicKey().getAlgorithm();
  }

  String signatureAlgorithm() {
    String algo = this.getAlgorithm();
    if ("EC".equals(algo)) {
      algo = "ECDSA";
    }

    return "NONEwith" + algo;
  }

  boolean isEc() {
    return this.getAlgorithm().equals("EC");
  }

  Certificate getCertificate() {
    return this.certificate;
  }

  PublicKey getPublicKey() {
    return this.certificate.getPublicKey();
  }

  @Override
  public String getFormat() {
    return null;
  }

  @Override
  public byte[] getEncoded() {
    return null;
  }
}
