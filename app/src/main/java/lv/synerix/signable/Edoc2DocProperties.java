/*
 * Exposes an Edoc2SignableDoc's container version as a SignableDocInfo by delegating to the
 * wrapped document.
 */
package lv.synerix.signable;

public final class Edoc2DocProperties extends SignableDocInfo {
   private Edoc2SignableDoc doc;
   
   public Edoc2DocProperties(Edoc2SignableDoc doc) {
      this.doc = doc;
   }
   
   public String getVersion() {
      return doc.getVersion();
   }
}
