package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Cancels the validation
 *
 */
class CancelHandler implements EventHandler<ActionEvent> {

	final ValidatorContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	CancelHandler(final ValidatorContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Same path as Escape: dismiss cancels the running validation task and closes the dialog.
		container.dismiss();
	}
}
