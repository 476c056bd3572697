/*
 * Builds a self-submitting HTML form that posts a certificate, a signature token and an error code
 * to a redirect address taken from the request URL. The constructor decodes the URL's query
 * parameters, picks a key wrapper for the certificate, and primes the token builder with a
 * challenge, issue and expiry times, audience and origin. Callers then ask for
 * getSignatureAlgorithm and getDigestInfo, sign the returned bytes elsewhere, and pass the result
 * to buildResponse. Each step fills its own placeholders in html, so getDigestInfo must run before
 * buildResponse, or the certificate field keeps its placeholder.
 */
package lv.synerix.signanywhere.flow;

import com.fasterxml.jackson.core.Base64Variants;

import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERNull;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DigestInfo;
import lv.eparaksts.org.bouncycastle.v170.crypto.signers.PlainDSAEncoding;
import lv.eparaksts.org.bouncycastle.v170.crypto.signers.StandardDSAEncoding;
import lv.pasts.eme.util.StringUtilities;

/**
 * HTML Form for TrustedX Token Signing Authentication Method.
 */
public class TokenSigningForm {
  public static final String TOKEN_SEED = "T44bmG75t44xvKtTcKB3bHT74QQ";

  /**
   * The ${...} markers are filled by plain string replacement: ${uri} in the constructor,
   * ${certificate} in getDigestInfo, and ${signature} and ${error} in buildResponse.
   */
  public static final String FORM_TEMPLATE =
      "<!DOCTYPE html>\n" + "<html>\n" + "\t<body onload=\"document.forms[0].submit();\">\n"
          + "\t\t<form id=\"form\" action=\"${uri}\" method=\"post\">\n"
          + "\t\t\t<input type=\"hidden\" name=\"certificate\" value=\"${certificate}\" />\n"
          + "            <input type=\"hidden\" name=\"signature\" value=\"${signature}\" />\n"
          + "            <input type=\"hidden\" name=\"error\" value=\"${error}\" />\n"
          + "\t\t\t<input type=\"submit\" value=\"Submit\" style=\"display:none;\" />\n"
          + "\t\t</form> \n" + "\t</body>\n" + "</html>";

  private String html;
  private TokenKey tokenKey;
  private String error;

  private InjectedSignatureTokenBuilder builder = new InjectedSignatureTokenBuilder();

  /**
   * Create TrustedX Token Signing Authentication Method instance with URL
   * and certificate.
   * @param uri uri
   * @param certificate certificate
   */
  public TokenSigningForm(String uri, X509Certificate certificate) {
    try {
      Map<String, String> parameters = new LinkedHashMap<>();
      URL url = new URL(uri);
      // Each parameter is split at its first '=' and both halves are URL-decoded as UTF-8; a later
      // duplicate key overwrites an earlier one. Any failure in the constructor is rethrown
      // unchanged through sneakyThrow.
      for (String param : url.getQuery().split("&")) {
        final int idx = param.indexOf("=");
        String key = URLDecoder.decode(param.substring(0, idx), StandardCharsets.UTF_8.name());
        String value = URLDecoder.decode(param.substring(idx + 1), StandardCharsets.UTF_8.name());
        parameters.put(key, value);
      }

      this.tokenKey = TokenKey.forCertificate(certificate);
      // An empty error parameter is normalised to null, so getError returns null rather than an
      // empty string.
      this.error = parameters.get("lv.synerix.trustedx.scplugin.error")
          .equals("") ? null : parameters.get("lv.synerix.trustedx.scplugin.error");

      Date issuedAt = new Date();
      Calendar cal = Calendar.getInstance();
      // The token expires five minutes after the form is constructed.
      cal.add(Calendar.MINUTE, 5);

      // The challenge arrives as hex and is re-encoded as Base64 for the token's challenge claim.
      byte[] challenge = StringUtilities.hexToBytes(
          parameters.get("lv.synerix.trustedx.scplugin.challenge"));

      this.builder.header("typ", "eparaksts-token").challenge(Base64Variants.MIME.encode(challenge))
          .issuedAt(issuedAt).expiresAt(cal.getTime()).audience("eparaksts-token-signing").claim("origin",
          parameters.get("lv.synerix.trustedx.scplugin.origin"));

      String redirectUri = parameters.get("lv.synerix.trustedx.scplugin.redirect");

      // The redirect address is escaped for the attribute before insertion; without a redirect
      // parameter the form action becomes empty.
      this.html = FORM_TEMPLATE.replace("${uri}",
          (redirectUri != null) ?
              escapeHtml(redirectUri) :
              "");
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Escape a value for use inside a double-quoted HTML attribute.
   */
  private static String escapeHtml(String value) {
    // Ampersands are escaped first so the entities added afterwards are not escaped again; for
    // example a"b&c becomes a&quot;b&amp;c.
    return value.replace("&", "&amp;").replace("\"", "&quot;")
        .replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Get error.
   * @return error
   */
  public String getError() {
    return error;
  }

  /**
   * Get Signature Algorithm name.
   * @return signature algorithm name
   */
  public String getSignatureAlgorithm() {
    return this.tokenKey.signatureAlgorithm();
  }

  /**
   * Get Digest Info.
   * @return Digest info
   */
  public byte[] getDigestInfo() {
    try {
      boolean isEc = this.tokenKey.isEc();

      // The certificate's DER encoding goes into the form as hex.
      html = html.replace("${certificate}", StringUtilities.hex(
          this.tokenKey.getCertificate().getEncoded()));

      byte[] digest = builder.digest(tokenKey, false);

      // A NONEwithRSA signature needs the digest wrapped in a DER DigestInfo that names the hash,
      // with NULL parameters; NONEwithECDSA takes the bare digest.
      if (!isEc) {
        ASN1ObjectIdentifier oid = digestOid(digest);
        AlgorithmIdentifier algorithmIdentifier =
            new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        digest = new DigestInfo(algorithmIdentifier, digest).getEncoded();
      }
      return digest;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The hash identifier is chosen only from the digest length of 32, 48 or 64 bytes; any other
   * length throws, and the exception is rethrown undeclared.
   */
  private ASN1ObjectIdentifier digestOid(byte[] digest) {
    try {
      //checkstyle-off:VariableDeclarationUsageDistance
      ASN1ObjectIdentifier identifier = null;
      //checkstyle-on
      switch (digest.length) {
        case 32:
          identifier = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
          break;
        case 48:
          identifier = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2");
          break;
        case 64:
          identifier = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3");
          break;
        default:
          throw new Exception("Unsupported digest length: " + digest.length);
      }
      return identifier;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Turns a DER-encoded ECDSA signature into the fixed-length form of r followed by s, each padded
   * to the byte length of the curve order n; for a 256-bit order the result is 64 bytes.
   */
  private byte[] convertEcSignature(byte[] derSignature, ECPublicKey pub) {
    try {
      BigInteger n = pub.getParams().getOrder();
      BigInteger components[] = StandardDSAEncoding.INSTANCE.decode(n, derSignature);
      return PlainDSAEncoding.INSTANCE.encode(n, components[0], components[1]);
    } catch (Throwable t) {
      // A malformed DER signature (IOException from decode) is rethrown undeclared.
      throw sneakyThrow(t);
    }
  }

  /**
   * Build HTML response.
   * @param signature signature
   * @return response
   */
  public String buildResponse(byte[] signature) {
    // A null signature means the user cancelled: the signature field stays empty and the error
    // field becomes user_cancel.
    String encSignature = "";
    if (signature != null) {
      // EC signatures are converted to the plain form before they go into the token; RSA
      // signatures are used as returned.
      if (this.tokenKey.isEc()) {
        signature = convertEcSignature(signature,
            (ECPublicKey) this.tokenKey.getPublicKey());
      }
      encSignature = this.builder.buildToken(signature);
    }

    String error = signature != null ? "" : "user_cancel";

    // After this replacement no placeholders remain, so a second call returns the same html and
    // ignores its new signature.
    this.html = this.html.replace("${signature}", encSignature).replace("${error}", error);
    return this.html;
  }

  /**
   * Rethrows any Throwable without declaring it: the unchecked cast to T lets checked exceptions
   * through, and the RuntimeException return type only lets callers write throw sneakyThrow(t),
   * since the method never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
