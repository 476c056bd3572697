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
	final int index;
	final ValidatorContainer container;

	/**
	 * Constructs runnable.
	 *
	 * @param container container.
	 * @param index index.
	 */
	StatusUpdateRunnable(final ValidatorContainer container, final int index) {
		super();
		this.container = container;
		this.index = index;
	}

	@Override
	public void run() {
		final String message = EdocMessages.validatorMessage(index);
		// The message is passed as an argument, not as the pattern, so apostrophes or braces in it
		// appear literally: "M" becomes "M...".
		container.statusLabel.setText(MessageFormat.format("{0}...", new Object[]{ message }));
	}
}
