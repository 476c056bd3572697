/*
 * Extends the common signature description with the EDOC library's signature type, which is filled
 * in when signatures are read from an EdocSignableDoc.
 */
package lv.synerix.signable;

import lv.pasts.eme.edoc.SignatureType;

public class EdocSignatureInfo extends SignatureInfo {
   private SignatureType signatureType;
   
   EdocSignatureInfo() {
   }
   
   public SignatureType getSignatureType() {
      return signatureType;
   }
   
   public void setSignatureType(SignatureType signatureType) {
      this.signatureType = signatureType;
   }
}
