/*
 * Opens PinChangeDialog for the selected token with false, the flag that ChangePinHandler sets to
 * true; a click with nothing selected is ignored.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class UnblockPinHandler implements EventHandler<ActionEvent> {
	final TokenDialog dialog;
	
	UnblockPinHandler(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onAction(ActionEvent ev) {
		TokenEntry selected = dialog.tokenComboBox.getSelectionModel().getSelectedItem();
		if (selected != null) {
			PinChangeDialog.show(dialog, selected, false);
		}
	}

	@Override
	public void handle(ActionEvent ev) {
		onAction(ev);
	}
}
