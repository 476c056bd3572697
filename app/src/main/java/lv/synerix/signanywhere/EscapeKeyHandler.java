/*
 * Key handler on the result tree that closes the result dialog on Escape; it does nothing for
 * every other key and consumes none.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {

	final ValidationResultContainer container;
	
	EscapeKeyHandler(ValidationResultContainer container) {
		this.container = container;
	}
	
	@Override
	public void handle(KeyEvent event) {
		if (event.getCode()==KeyCode.ESCAPE) {
			container.dismiss();
		}
	}

}
