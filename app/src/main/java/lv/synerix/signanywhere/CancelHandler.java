/*
 * Button action that dismisses the validation dialog, which cancels any validation task and closes
 * its stage.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CancelHandler implements EventHandler<ActionEvent> {
	
	final ValidationContainer dialog;

	CancelHandler(ValidationContainer dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handle(ActionEvent event) {
		dialog.dismiss();
	}
}
