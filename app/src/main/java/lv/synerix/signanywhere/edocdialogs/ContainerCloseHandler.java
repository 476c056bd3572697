package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Close container.
 *
 */
class ContainerCloseHandler implements EventHandler<ActionEvent> {

	final SignatureDetailsDialog container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	ContainerCloseHandler(final SignatureDetailsDialog container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Any action on the bound control closes the signature details dialog; the event itself is
		// not inspected.
		container.dismiss();
	}
}
