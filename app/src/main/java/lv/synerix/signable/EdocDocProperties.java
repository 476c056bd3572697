/*
 * Exposes the base, core and extended property sets and the template of an EdocSignableDoc's EDOC
 * container, fetching each from the document's container on every call.
 */
package lv.synerix.signable;

import lv.pasts.eme.edoc.EDOCProperties;
import lv.pasts.eme.edoc.EDOCTemplate;

public final class EdocDocProperties extends SignableDocInfo {
   
   private EdocSignableDoc doc;
   
   public EdocDocProperties(EdocSignableDoc doc) {
      this.doc = doc;
   }
   
   public EDOCProperties getBaseProperties() {
      return doc.getEdoc().getBaseProperties();
   }
   
   public EDOCProperties getCoreProperties() {
      return doc.getEdoc().getCoreProperties();
   }

   public EDOCProperties getExtendedProperties() {
      return doc.getEdoc().getExtendedProperties();
   }
   
   public EDOCTemplate getTemplate() {
      return doc.getEdoc().getTemplate();
   }
}
