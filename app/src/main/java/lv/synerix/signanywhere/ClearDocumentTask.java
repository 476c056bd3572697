/*
 * A chained task whose compute step clears the given signable document and returns null; the
 * overlay goes only to the base task.
 */
package lv.synerix.signanywhere;

import lv.synerix.signable.SignableDoc;

class ClearDocumentTask extends NestedLoopTask<Void> {

  final SignableDoc document;

  ClearDocumentTask(OverlayProvider overlay, SignableDoc sign) {
    super(overlay);
    document = sign;
  }

  public Void clearDocument() {
    SigningActions.LOG.debug("closeDocTask");
    document.clear();
    return null;
  }

  @Override
  public Void compute() {
    return clearDocument();
  }
};
