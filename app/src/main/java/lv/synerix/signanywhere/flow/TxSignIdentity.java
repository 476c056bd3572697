/*
 * Holds one signing identity read from JSON through the field names in @SerializedName, including
 * its certificate details. parseCertificate decodes the Base64 certificate text from details and
 * parses it with CertValidator, returning null when no details were sent.
 */
package lv.synerix.signanywhere.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Set;

import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.util.Base64;

/**
 * A signing identity from Tx API.
 */
public class TxSignIdentity implements Serializable {

  public static final String MOBILE_ID = "mobileid";
  public static final String SERVER_ID = "serverid";
  public static final String QSEALC = "qsealc";
  public static final String EID = "eid";
  public static final String KEY_USAGE_DIGITAL_SIGNATURE =
      "x509:keyUsage:digitalSignature";
  public static final String KEY_USAGE_CONTENT_COMMITMENT =
      "x509:keyUsage:contentCommitment";
  public static final String PKI_X509 = "pki:x509";

  @SerializedName("id")
  private String id;

  @SerializedName("labels")
  private Set<String> labels;

  @SerializedName("type")
  private String type;

  @SerializedName("device_id")
  private String deviceId;

  @SerializedName("details")
  private TxSignIdentityDetails details;

  /**
   * Get sign identity id.
   *
   * @return id
   */
  public String getId() {
    return id;
  }

  /**
   * Get labels.
   *
   * @return labels
   */
  public Set<String> getLabels() {
    return labels;
  }

  /**
   * Get type.
   *
   * @return type
   */
  public String getType() {
    return type;
  }

  public String getDeviceId() {
    return deviceId;
  }

  /**
   * Get details.
   *
   * @return details
   */
  public TxSignIdentityDetails getDetails() {
    return details;
  }

  /**
   * Parse certificate.
   *
   * @return certificate
   */
  public X509Certificate parseCertificate() {
    // Fields missing from the JSON stay null, so details may be absent; the certificate string
    // inside it is not checked here.
    if (details != null) {
      return CertValidator.parse(Base64.decode(details.getCertificate()));
    }
    return null;
  }

  @Override
  public String toString() {
    // The device id and details are left out of the text form.
    return "id=" + getId() + ", type=" + getType() + ", labels=" + getLabels();
  }
}
