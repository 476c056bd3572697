/*
 * Action handler that closes the given AboutDialog whenever it fires, whatever the event source.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class DelegatingActionHandler implements EventHandler<ActionEvent> {
	final AboutDialog target;
	
	DelegatingActionHandler(AboutDialog target) {
		this.target = target;
	}

	@Override
	public void handle(ActionEvent event) {
		target.dismiss();
	}
}
