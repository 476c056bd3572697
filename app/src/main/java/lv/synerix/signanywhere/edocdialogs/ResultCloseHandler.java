package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Closes the result container.
 *
 */
class ResultCloseHandler implements EventHandler<ActionEvent> {

	final ValidationResultContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	ResultCloseHandler(final ValidationResultContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(ActionEvent event) {
		// Close button action. dismiss only closes the stage, so the pending showAndWait call
		// returns.
		container.dismiss();
	}
}
