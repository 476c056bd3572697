/*
 * Bridges a JavaFX action event to the preferences dialog: handle delegates to onAction, which
 * dismisses the target dialog whatever the event holds.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/** Action handler of the preferences dialog. */
class ActionButtonHandler implements EventHandler<ActionEvent> {
	final PreferencesDialog target;
	ActionButtonHandler(PreferencesDialog target) {
		this.target = target;
	}

	public void onAction(ActionEvent event) {
		target.dismiss();
	}

	@Override // EventHandler
	public void handle(ActionEvent event) {
		onAction(event);
	}
}
