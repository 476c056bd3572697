/*
 * Runnable that showProgress posts to the JavaFX thread; it sets the dialog's status label to the
 * localized text for a validation type followed by an ellipsis.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;

import lv.eparaksts.validation.ValidationType;

class ProgressUpdater implements Runnable {
	
	final ValidationType type;
	final ValidationContainer dialog;

	ProgressUpdater(ValidationContainer dialog, ValidationType type) {
		this.dialog = dialog;
		this.type = type;
	}

	@Override
	public void run() {
		String message = ValidationTexts.typeMessage(type);
		dialog.statusLabel.setText(MessageFormat.format("{0}...", message));
	}
	
}
