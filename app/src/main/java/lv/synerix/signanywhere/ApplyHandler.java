/*
 * Passes each action event, such as PreferencesDialog's Apply button press, to that dialog's
 * applyPreferences.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ApplyHandler implements EventHandler<ActionEvent> {
	final PreferencesDialog dialog;
	ApplyHandler(PreferencesDialog dialog) {
		this.dialog=dialog;
	}
	public void onAction(ActionEvent event) {
		// The window stays open after applying.
		dialog.applyPreferences();
	}
	/**
	 * JavaFX calls handle, which forwards to onAction.
	 */
	@Override
	public void handle(ActionEvent event) { onAction(event); }
}
