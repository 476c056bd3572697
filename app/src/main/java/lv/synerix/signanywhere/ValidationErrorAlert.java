package lv.synerix.signanywhere;

/**
 * Runnable that shows an error report over the validation dialog's stage, carrying the exception
 * held by the validation task.
 */
class ValidationErrorAlert implements Runnable {
	
	final ValidationTask task;

	ValidationErrorAlert(ValidationTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// shows the validation error alert.
		ErrorReportDialog.showError(task.dialog.stage, LocalizedStrings.getString("ValidationContainer.1"), task.getException());
	}
	
}
