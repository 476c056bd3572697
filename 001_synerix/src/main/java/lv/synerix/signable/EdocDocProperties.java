package lv.synerix.signable;

import lv.pasts.eme.edoc.EDOCProperties;
import lv.pasts.eme.edoc.EDOCTemplate;

public final class EdocDocProperties extends SignableDocInfo {
   
   private EdocSignableDoc doc;
   
   public EdocDocProperties(EdocSignableDoc doc) {
      this.doc = doc;
   }
   
   public EDOCProperties getBaseProperties2() {
      return doc.getEdoc().getBaseProperties();
   }
   
   public EDOCProperties getCoreProperties2() {
      return doc.getEdoc().getCoreProperties();
   }

   public EDOCProperties getExtendedProperties2() {
      return doc.getEdoc().getExtendedProperties();
   }
   
   public EDOCTemplate getTemplate2() {
      return doc.getEdoc().getTemplate();
   }
}
