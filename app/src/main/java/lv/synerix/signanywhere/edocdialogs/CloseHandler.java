/*
 * Action handler for the properties dialog's close button. It calls dismiss, which closes the
 * dialog's stage.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CloseHandler implements EventHandler<ActionEvent> {
	final PropertiesDialog owner;

	CloseHandler(PropertiesDialog owner) {
		this.owner = owner;
	}

	@Override
	public void handle(ActionEvent actionEvent) {
		owner.dismiss();
	}
}
