package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Continue with validation/signature.
 *
 */
class ContinueHandler implements EventHandler<ActionEvent> {

	final ValidatorContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	ContinueHandler(final ValidatorContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Set before dismiss, because dismiss closes the stage and releases showAndWait, after
		// which callers read it through isContinued.
		container.continued = true;
		container.dismiss();
	}
}
