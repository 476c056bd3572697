/*
 * Opens the PIN dialog for the token chosen in the owning TokenDialog's combo box, passing true; a
 * click with no token selected does nothing.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ChangePinHandler implements EventHandler<ActionEvent> {
	final TokenDialog dialog;
	
	ChangePinHandler(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onAction(ActionEvent ev) {
		TokenEntry selected = dialog.tokenComboBox.getSelectionModel().getSelectedItem();
		if (selected != null) {
			PinChangeDialog.show(dialog, selected, true);
		}
	}

	@Override
	public void handle(ActionEvent ev) {
		onAction(ev);
	}
}
