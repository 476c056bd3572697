/*
 * Writes the owner's document to the target file as a nested loop task. The owner's file and
 * modified flag change only in onResult, so a failed save leaves them as they were.
 */
package lv.synerix.signanywhere;

import java.io.File;

/**
 * The {@link SaveFileTask} saves the document to the target file and clears the modified flag.
 */
class SaveFileTask extends NestedLoopTask<Void> {

	SaveFileTask(final DocumentHandler owner, OverlayProvider op, final File target) {
		super(op);
		this.owner = owner;
		this.target = target;
	}

	@Override
	public Void compute() {
		owner.document.setFile(target);
		return null;
	}

	@Override
	public void onResult(final Void result) {
		// Held while the file and modified flag change together, as the open and new-document
		// tasks do.
		synchronized (owner) {
			owner.file = target;
			owner.setModified(false);
		}
		owner.controller.handleDocChanged(owner.document, false, false);
	}

	@Override
	public void onError(final Throwable error) {
		DocumentHandler.LOG.error(error.getMessage(), error);
		ErrorReportDialog.showError(owner.controller.getStage(), null, error);
	}

	final DocumentHandler owner;
	final File target;
}
