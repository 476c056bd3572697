package lv.synerix.signanywhere.flow;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Tx API user account data.
 */
public class TxUserAccount implements Serializable, Principal {

  @SerializedName("id")
  private String id;

  @SerializedName("sub")
  private String sub;

  @SerializedName("domain")
  private String domain;

  @SerializedName("name")
  private String name;

  @SerializedName("given_name")
  private String givenName;

  @SerializedName("family_name")
  private String familyName;

  @SerializedName("serial_number")
  private String serialNumber;

  @SerializedName("email")
  private String email;

  @SerializedName("email_address")
  private String emailAddress;

  /**
   * Declared as Object because the JSON value may be a single string or a list; firstString
   * handles both.
   */
  @SerializedName("username")
  private Object username;

  /**
   * Empty when the JSON leaves the key out; an explicit JSON null sets it to null, which
   * hasSignIdentities checks for.
   */
  @SerializedName("sign_identities")
  private List<TxSignIdentity> signIdentities = new ArrayList<>(0);

  @SerializedName("amr")
  private List<String> amr = new ArrayList<>(0);

  @SerializedName("acr")
  private String acr;

  /**
   * Has no SerializedName, so Gson maps it by its field name.
   */
  private String session;

  /**
   * Get user account id.
   *
   * @return id
   */
  public String getId() {
    return id;
  }

  /**
   * Get user account sub.
   *
   * @return sub
   */
  public String getSub() {
    return sub;
  }

  public String getDomain() {
    return domain;
  }

  /**
   * Get main user account unique id.
   *
   * @return user id
   */
  public String getUserId() {
    // Falls back to sub when id is null or empty; sub may itself be null.
    if (id != null && id.length() != 0) {
      return id;
    } else {
      return sub;
    }
  }

  /**
   * Get name.
   *
   * @return name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Get given name.
   *
   * @return given name
   */
  public String getGivenName() {
    return givenName;
  }

  /**
   * Get family name.
   *
   * @return family name
   */
  public String getFamilyName() {
    return familyName;
  }

  /**
   * Get email.
   *
   * @return email
   */
  public String getEmail() {
    // A blank email counts as missing. Only email is trimmed; emailAddress is returned as it is.
    if (email != null && email.trim().length() != 0) {
      return email.trim();
    } else {
      return emailAddress;
    }
  }

  /**
   * Get username.
   *
   * @return username
   */
  public String getUsername() {
    // When the JSON gave a list, the first entry is used.
    return firstString(username);
  }

  /**
   * Get serial number.
   *
   * @return serial number
   */
  public String getSerialNumber() {
    return firstString(serialNumber);
  }

  /**
   * Check serial number.
   *
   * @return true if a serial number is set
   */
  public boolean hasSerialNumber() {
    return serialNumber != null && serialNumber.length() != 0;
  }

  /**
   * Get first string from.
   *
   * @param obj object
   * @return first string
   */
  private static String firstString(Object obj) {
    // Returns null for null, for an empty list and for any other type. A list whose first element
    // is not a String throws ClassCastException.
    if (obj instanceof String) {
      return (String) obj;
    } else if (obj instanceof List) {
      List<?> list = (List<?>) obj;
      if (list.size() != 0) {
        return (String) list.get(0);
      }
    }
    return null;
  }

  /**
   * Get all sign identities.
   *
   * @return sign identities
   */
  public List<TxSignIdentity> getSignIdentities() {
    return signIdentities;
  }

  /**
   * Check for sign identities.
   *
   * @return true if there are sign identities
   */
  public boolean hasSignIdentities() {
    return signIdentities != null && signIdentities.size() != 0;
  }

  /**
   * Get authentication method references.
   *
   * @return amr
   */
  public List<String> getAmr() {
    return amr;
  }

  /**
   * Get session.
   *
   * @return session
   */
  public String getSession() {
    return session;
  }

  /**
   * Set session.
   *
   * @param session session
   */
  public void setSession(String session) {
    this.session = session;
  }

  /**
   * Get authentication context class reference.
   *
   * @return acr
   */
  public String getAcr() {
    return firstString(acr);
  }
}
