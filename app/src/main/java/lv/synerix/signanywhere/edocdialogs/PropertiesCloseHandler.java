package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Closes dialog.
 *
 */
class PropertiesCloseHandler implements EventHandler<ActionEvent> {

	final DocumentPropertiesContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	PropertiesCloseHandler(final DocumentPropertiesContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(ActionEvent event) {
		// Close button action, also fired by Escape because the button is marked as the cancel
		// button.
		container.dismiss();
	}
}
