/*
 * Ignores the event it receives and only sets the dirty flag of the PreferencesDialog it was built
 * with.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Any edited control marks the preferences changed.
 */
class ChangeHandler implements EventHandler<ActionEvent> {

	final PreferencesDialog dialog;

	ChangeHandler(PreferencesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handle(ActionEvent event) {
		dialog.setDirty(true);
	}
}
