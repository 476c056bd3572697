/*
 * Button handler that closes a SignatureDetailsContainer by calling its dismiss method.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Closes SignatureDetailsContainer.
 *
 */
class SignatureCloseHandler implements EventHandler<ActionEvent> {

	final SignatureDetailsContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	SignatureCloseHandler(final SignatureDetailsContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Whatever closing logic the container defines in dismiss runs here; the handler adds
		// nothing of its own.
		container.dismiss();
	}
}
