/*
 * Closes its PinChangeDialog on any action; PinChangeDialog attaches it to its close button, which
 * is also the cancel button.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PinCloseHandler implements EventHandler<ActionEvent> {

	final PinChangeDialog pinDialog;

	PinCloseHandler(PinChangeDialog pinDialog) {
		this.pinDialog = pinDialog;
	}

	@Override
	public void handle(ActionEvent event) {
		pinDialog.closeDialog();
	}
}
