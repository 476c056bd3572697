package lv.synerix.signanywhere.edocdialogs;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;

/**
 * Called when error occurs.
 *
 */
class ShowErrorRunnable implements Runnable {

	final ValidationTask task;

	/**
	 * Constructs handler for the object.
	 *
	 * @param task task.
	 */
	ShowErrorRunnable(final ValidationTask task) {
		super();
		this.task = task;
	}

	@Override
	public void run() {
		final String title = LocalizedStrings.getString("EDOCContainer.121");
		// Uses the validator dialog's stage as owner and reports the exception held by the task,
		// which is null if the task did not fail.
		ErrorReportDialog.showError(task.container.stage, title, task.getException());
	}
};
