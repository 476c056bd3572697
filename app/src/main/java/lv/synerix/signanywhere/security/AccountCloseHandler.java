/*
 * Handles a button action by dismissing the given dialog, which closes its window.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class AccountCloseHandler implements EventHandler<ActionEvent> {

	/**
	 * Holds the dialog that Close shuts.
	 */
	final AccountInfoDialog dialog;

	AccountCloseHandler(AccountInfoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handle(ActionEvent event) {
		// Closing the stage lets the blocking showAndWait call return.
		dialog.dismiss();
	}
}
