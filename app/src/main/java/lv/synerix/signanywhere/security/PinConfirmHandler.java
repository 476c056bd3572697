/*
 * Starts a new PIN attempt by calling resetMessages on its dialog; PinChangeDialog attaches it to
 * its default confirm button.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PinConfirmHandler implements EventHandler<ActionEvent> {

	final PinChangeDialog pinDialog;

	PinConfirmHandler(PinChangeDialog pinDialog) {
		this.pinDialog = pinDialog;
	}

	@Override
	public void handle(ActionEvent event) {
		pinDialog.resetMessages();
	}
}
