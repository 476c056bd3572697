/*
 * Holds the EDoc2-specific parts of a signature description (profile, claimed roles and production
 * place) and renders them as display text. It is built empty when a signature is read from a
 * container, or from SignOptions when a new signature is prepared; in that case the location
 * becomes the city and the roles string is split into a list.
 */
package lv.synerix.signable;

import java.util.ArrayList;
import java.util.List;

import lv.eparaksts.edoc.SignatureProductionPlace;
import lv.eparaksts.validation.SignatureProfile;
import lv.synerix.signanywhere.util.TextUtils;

public class Edoc2SignatureInfo extends SignatureInfo {
   private SignatureProfile profile;
   private List<String> roles;
   private SignatureProductionPlace productionPlace;
   
   Edoc2SignatureInfo() {
   }
   
   Edoc2SignatureInfo(SignOptions opts) {
      setCity(opts.getLocation());
      setRolesFromString(opts.getRoles());
   }
   
   public List<String> getRoles() {
      return roles;
   }
   
   /**
    * Joins the roles with ", " through TextUtils.joinNonEmpty.
    */
   public String getRolesText() {
      return TextUtils.joinNonEmpty(", ", roles);
   }
   
   public void setRoles(List<String> roles) {
      this.roles = roles;
   }
   
   /**
    * Example: " signer , ,approver" gives [signer, approver], and a string of only commas gives an
    * empty list. Null gives null rather than an empty list.
    */
   public void setRolesFromString(String s) {
      if (s != null) {
         roles = new ArrayList<>();
         for(String str : s.split(",")) {
            if (str.trim().length() != 0) {
               roles.add(str.trim());
            }
         }
      }
      else {
         roles = null;
      }
   }
   
   public SignatureProductionPlace getProductionPlace() {
      return productionPlace;
   }
   
   public String getProductionPlaceText() {
      // Empty string when no place is set; otherwise city, state or province, postal code and
      // country name, in that order.
      return productionPlace != null ? TextUtils.joinNonEmpty(", ", productionPlace.city, productionPlace.stateOrProvince, productionPlace.postalCode, productionPlace.countryName) : "";
   }
   
   public void setProductionPlace(SignatureProductionPlace productionPlace) {
      this.productionPlace = productionPlace;
   }
   
   /**
    * A null or blank city clears the whole place, dropping any other fields. A non-blank city
    * replaces the place with one that holds only that city, untrimmed.
    */
   public void setCity(String city) {
      if (city == null || city.trim().length() == 0) {
         this.productionPlace = null; // unset
      }
      else {
         this.productionPlace = new SignatureProductionPlace();
         this.productionPlace.city = city;
      }
   }
   
   public SignatureProfile getProfile() {
      return profile;
   }

   public void setProfile(SignatureProfile profile) {
      this.profile = profile;
   }
}
