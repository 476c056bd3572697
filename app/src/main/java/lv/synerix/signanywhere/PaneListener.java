package lv.synerix.signanywhere;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Typing in the proxy settings marks the preferences changed.
 */
class PaneListener implements EventHandler<Event> {

	final PreferencesDialog dialog;

	PaneListener(PreferencesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void handle(Event event) {
		dialog.setDirty(true);
	}
}
