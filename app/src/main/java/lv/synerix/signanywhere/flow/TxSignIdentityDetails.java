/*
 * Holds a signing identity's certificate as the Base64 text of the JSON field certificate;
 * TxSignIdentity.parseCertificate decodes it.
 */
package lv.synerix.signanywhere.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TxSignIdentityDetails implements Serializable {

  @SerializedName("certificate")
  private String certificate;

  /**
   * Get certificate.
   *
   * @return certificate
   */
  public String getCertificate() {
    return certificate;
  }
}
