/*
 * Button action that sets the dialog's continued flag before dismissing it, so isContinued reports
 * that the user chose Continue.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ContinueHandler implements EventHandler<ActionEvent> {
	
	final ValidationContainer dialog;

	ContinueHandler(ValidationContainer dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void handle(ActionEvent event) {
		dialog.continued = true;
		dialog.dismiss();
	}
	
}
