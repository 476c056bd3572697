/*
 * Background step that clears the open document's content for DocumentHandler before the handler
 * resets its own fields. compute delegates to clearDocument, which catches and logs any failure at
 * debug level, so the close sequence continues.
 */
package lv.synerix.signanywhere;

/**
 * Dokumenta aizvēršanas apakšprocess.
 *
 */
class CloseDocumentTask extends NestedLoopTask<Void> {

	final DocumentHandler owner;

	CloseDocumentTask(final DocumentHandler owner, final OverlayProvider overlayProvider) {
		super(overlayProvider);
		this.owner = owner;
	}

	public Void clearDocument() {
		DocumentHandler.LOG.debug("closeDocTask...");
		try {
			owner.document.clear();
		} catch (Throwable e) {
			DocumentHandler.LOG.debug(e.getMessage(), e);
		}
		DocumentHandler.LOG.debug("closeDocTask done");
		return null;
	}
	
	@Override
	public Void compute() {
		return this.clearDocument();
	}
	
}
