package lv.synerix.signanywhere.edocdialogs;

import java.text.MessageFormat;

/**
 * Updates dialog status from background thread.
 *
 */
class StatusUpdateRunnable implements Runnable {

	/**
	 * Validator check type, as passed to doCheck.
	 */
	final int checkType;
	final ValidatorContainer container;

	/**
	 * Constructs runnable.
	 *
	 * @param container container.
	 * @param checkType checkType.
	 */
	StatusUpdateRunnable(final ValidatorContainer container, final int checkType) {
		super();
		this.container = container;
		this.checkType = checkType;
	}

	@Override
	public void run() {
		final String message = EdocMessages.validatorMessage(checkType);
		// The message is passed as an argument, not as the pattern, so apostrophes or braces in it
		// appear literally: "M" becomes "M...".
		container.statusLabel.setText(MessageFormat.format("{0}...", new Object[]{ message }));
	}
}
