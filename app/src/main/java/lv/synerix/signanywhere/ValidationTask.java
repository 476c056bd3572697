/*
 * Runs one Validatable against a policy off the FX thread. Task calls succeeded and failed on the
 * FX thread, so the result reaches the dialog there, and an error is logged before its alert is
 * queued.
 */
package lv.synerix.signanywhere;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lv.eparaksts.validation.Validatable;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;

/**
 * Validates in the background for {@link ValidationContainer} and hands the result or the error
 * back to it.
 */
class ValidationTask extends Task<ValidationResult> {

	final ValidationContainer dialog;
	final Validatable validatable;
	final ValidationPolicy policy;

	ValidationTask(ValidationContainer dialog, Validatable validatable, ValidationPolicy policy) {
		this.dialog = dialog;
		this.validatable = validatable;
		this.policy = policy;
	}

	@Override
	protected ValidationResult call() {
		// An exception thrown here moves the task into the failed state, which calls failed below.
		return validatable.validate(policy);
	}

	@Override
	protected void succeeded() {
		dialog.showResult(getValue());
	}

	@Override
	protected void failed() {
		ValidationContainer.log.error(getException().getMessage(), getException());
		// The alert gets this task, which holds the exception.
		Platform.runLater(new ValidationErrorAlert(this));
	}
}
