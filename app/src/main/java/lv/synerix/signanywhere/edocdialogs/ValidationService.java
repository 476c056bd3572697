/*
 * JavaFX Service that runs the validation task prepared by a ValidatorContainer on a background
 * thread.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import lv.pasts.eme.edoc.EDOCValidatorResult;

/**
 * Validates the document.
 *
 */
class ValidationService extends Service<EDOCValidatorResult> {

	final ValidatorContainer container;

	ValidationService(final ValidatorContainer container) {
		super();
		this.container = container;
	}

	@Override
	protected Task<EDOCValidatorResult> createTask() {
		// Hands back the task already stored in the container, so validationTask must be assigned
		// before start() is called.
		return container.validationTask;
	}
}
