/*
 * Answers the EDOC library's questions during signing using the caller's SignOptions. It picks the
 * first offered signature type, setting level 3 when a timestamp is requested and 1 otherwise.
 * When the signature is confirmed, it copies the request headers for the timestamp certificate
 * into the signing context. setContext must be called before signing, since confirmSignature uses
 * the context.
 */
package lv.synerix.signable;

import java.security.cert.X509Certificate;

import lv.pasts.eme.edoc.EDOCSignatureCallback;
import lv.pasts.eme.edoc.EDOCSignatureContext;
import lv.pasts.eme.edoc.SignatureType;
import lv.pasts.eme.edoc.SignatureTypeList;

class EdocSigningCallback implements EDOCSignatureCallback {

   private SignOptions request;
   private EDOCSignatureContext context;
   
   public EdocSigningCallback(SignOptions request) {
      this.request = request;
   }

   public void setContext(EDOCSignatureContext context) {
      this.context = context;
   }
   
   @Override
   public void signatureProgress() {
   }

   @Override
   public SignatureType selectSignatureType(SignatureTypeList typeList) {
      // Returns null when no types are offered or reading them fails; the offered type object
      // itself is changed and returned.
      try {
         if (typeList.getSignatureTypes().length == 0) {
            return null;
         }
         SignatureType type = typeList.getSignatureTypes()[0];
         type.setSignatureLevel(request.isTimestamped() ? 3 : 1);
         
         return type;
      }
      catch(Exception ex) {
         EdocSignableDoc.logger.error(ex.getMessage(), ex);
         return null;
      }
   }

   @Override
   public boolean confirmSignature(SignatureType signatureType, X509Certificate signerCertificate, X509Certificate timestampCertificate) {
      // Approves every signature; a failure while building the headers is logged and rethrown as a
      // RuntimeException that carries only the message.
      try {
         context.setTimeStampRequestProperties(CardSigner.getRequestHeaders(timestampCertificate));
         return true;
      }
      catch(Exception e) {
         EdocSignableDoc.logger.error(e.getMessage(), e);
         throw new RuntimeException(e.getMessage());
      }
   }
}
