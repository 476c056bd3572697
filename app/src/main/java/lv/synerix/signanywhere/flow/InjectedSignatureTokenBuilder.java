package lv.synerix.signanywhere.flow;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Date;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Builds a compact signed token: base64url(header) "." base64url(claims) "." base64url(signature).
 * digest returns the hash of the signing input for the card to sign; buildToken then appends the
 * signature to that same signing input.
 */
public class InjectedSignatureTokenBuilder {

  private final JsonObject header = new JsonObject();
  private final JsonObject claims = new JsonObject();
  private String signingInput;

  public InjectedSignatureTokenBuilder header(String name, String value) {
    header.addProperty(name, value);
    return this;
  }

  public InjectedSignatureTokenBuilder claim(String name, String value) {
    claims.addProperty(name, value);
    return this;
  }

  public InjectedSignatureTokenBuilder challenge(String challenge) {
    return claim("challenge", challenge);
  }

  public InjectedSignatureTokenBuilder audience(String audience) {
    return claim("aud", audience);
  }

  public InjectedSignatureTokenBuilder issuedAt(Date date) {
    claims.addProperty("iat", date.getTime() / 1000);
    return this;
  }

  public InjectedSignatureTokenBuilder expiresAt(Date date) {
    claims.addProperty("exp", date.getTime() / 1000);
    return this;
  }

  /**
   * Fixes the header (with "alg" from the key, and "x5c" when withCertificate is set) and the
   * claims, and returns the hash of the signing input: SHA-256 for RSA, and for EC the SHA-2 hash
   * matching the curve size (P-256, P-384, P-521).
   */
  public byte[] digest(TokenKey key, boolean withCertificate)
      throws NoSuchAlgorithmException, CertificateEncodingException {
    int bits = 256;
    if (key.isEc()) {
      int fieldSize = ((ECPublicKey) key.getPublicKey()).getParams().getCurve().getField().getFieldSize();
      bits = fieldSize > 384 ? 512 : fieldSize > 256 ? 384 : 256;
    }
    JsonObject fullHeader = new JsonObject();
    fullHeader.addProperty("alg", (key.isEc() ? "ES" : "RS") + bits);
    for (String name : header.keySet()) {
      fullHeader.add(name, header.get(name));
    }
    if (withCertificate) {
      JsonArray chain = new JsonArray();
      chain.add(Base64.getEncoder().encodeToString(key.getCertificate().getEncoded()));
      fullHeader.add("x5c", chain);
    }
    signingInput = encode(fullHeader.toString().getBytes(StandardCharsets.UTF_8)) + "."
        + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
    return MessageDigest.getInstance("SHA-" + bits)
        .digest(signingInput.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Returns the compact token for the signature over the input hashed by digest.
   */
  public String buildToken(byte[] signature) {
    if (signingInput == null) {
      throw new IllegalStateException("digest must be computed before the token is built");
    }
    return signingInput + "." + encode(signature);
  }

  private static String encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
}
