/*
 * Loads a file into its owning DocumentHandler as a nested loop task. compute reads the file, then
 * replaces the owner's document and file together under the owner's lock and clears the modified
 * flag. onResult then tells the controller, and onError logs and shows an error dialog.
 */
package lv.synerix.signanywhere;

import java.io.File;

import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocUtils;

/**
 * The {@link OpenFileTask} opens a PDF or a signature container from a file.
 */
class OpenFileTask extends NestedLoopTask<Void> {

	OpenFileTask(final DocumentHandler owner, OverlayProvider op, final File file,
			final boolean isAsice, final boolean embedded) {
		super(op);
		this.owner = owner;
		this.file = file;
		this.isAsice = isAsice;
		this.embedded = embedded;
	}

	@Override
	public Void compute() {
		// The PDF check comes first, so isAsice reaches only the container reader.
		SignableDoc doc = PdfSignableDocument.isPdfFile(file) ? PdfSignableDocument.open(file)
				: SignableDocUtils.openDoc(file, isAsice);
		owner.markLegacyVersion(doc);
		// The same lock as the other tasks use, so the document and file change together.
		synchronized (owner) {
			owner.document = doc;
			owner.file = file;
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
	final File file;
	final boolean isAsice;
	final boolean embedded;
}
