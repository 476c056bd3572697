/*
 * Opens the result tree dialog over the given stage for the dialog's current result; the call
 * blocks until that tree dialog closes.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class DetailsHandler implements EventHandler<ActionEvent> {
	
	final Stage stage;
	final ValidationContainer dialog;

	DetailsHandler(ValidationContainer dialog, Stage stage) {
		this.dialog = dialog;
		this.stage = stage;
	}

	@Override
	public void handle(ActionEvent event) {
		ValidationResultContainer.show(stage, dialog.result);
	}
	
}
