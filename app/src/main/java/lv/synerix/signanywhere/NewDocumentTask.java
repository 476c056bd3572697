package lv.synerix.signanywhere;

import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;
import lv.synerix.signable.SignableDocUtils;
import lv.synerix.signable.TemplateSignableDoc;

/**
 * The {@link NewDocumentTask} creates a new document: the template start page for a null type, a
 * batch for "BATCH", otherwise an empty container of that version (ASiC-E when asice is set).
 */
class NewDocumentTask extends NestedLoopTask<Void> {

	NewDocumentTask(final DocumentHandler owner, OverlayProvider op, final String docType,
			final boolean asice) {
		super(op);
		this.owner = owner;
		this.docType = docType;
		this.asice = asice;
	}

	@Override
	public Void compute() {
		SignableDoc doc;
		if (docType == null) {
			doc = new TemplateSignableDoc();
		} else if (SignableDocType.BATCH.name().equals(docType)) {
			doc = new BatchSignableDoc();
		} else {
			doc = SignableDocUtils.createDocByVersion(docType, asice);
		}
		synchronized (owner) {
			owner.document = doc;
			owner.file = null;
			owner.documentNumber = DocumentHandler.documentCounter++;
			owner.setModified(false);
		}
		return null;
	}

	@Override
	public void onResult(final Void result) {
		owner.controller.handleDocChanged(owner.document, true, true);
	}

	@Override
	public void onError(final Throwable error) {
		DocumentHandler.LOG.error(error.getMessage(), error);
		ErrorReportDialog.showError(owner.controller.getStage(), null, error);
	}

	final DocumentHandler owner;
	final String docType;
	final boolean asice;
}
