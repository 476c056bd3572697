package lv.synerix.signanywhere;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import lv.eparaksts.validation.ValidationResult;

class ValidationService extends Service<ValidationResult> {
	
	final ValidationContainer dialog;
	
	ValidationService(ValidationContainer dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Supplies the dialog's existing task instead of building a new one, so it must already be set
	 * when the service starts.
	 */
	protected Task<ValidationResult> createTask() {
		// runs the task prepared by the dialog.
		return dialog.validationTask;
	}
}
