package lv.synerix.signanywhere.edocdialogs;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lv.pasts.eme.edoc.EDOCValidatorResult;
import lv.synerix.signable.EdocSignableDoc;

/**
 * Validates an EDOC 1.x document in the background for {@link ValidatorContainer}, which hears
 * each check through doCheck.
 */
class ValidationTask extends Task<EDOCValidatorResult> {

	final ValidatorContainer container;
	final EdocSignableDoc doc;

	ValidationTask(final ValidatorContainer container, final EdocSignableDoc doc) {
		this.container = container;
		this.doc = doc;
	}

	@Override
	protected EDOCValidatorResult call() {
		return doc.validate(container, false);
	}

	@Override
	protected void succeeded() {
		container.updateResult(getValue());
	}

	@Override
	protected void failed() {
		Platform.runLater(new ShowErrorRunnable(this));
	}
}
