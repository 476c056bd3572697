/*
 * Button action that closes the validation result tree dialog by calling its dismiss method, which
 * only closes its stage.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CloseHandler implements EventHandler<ActionEvent> {

	final ValidationResultContainer container;

	CloseHandler(ValidationResultContainer container) {
		this.container = container;
	}
	
	@Override
	public void handle(ActionEvent event) {
		container.dismiss();
	}

}
