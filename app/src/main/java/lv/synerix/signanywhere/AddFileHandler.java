/*
 * Action handler behind the add-file button. Each action event is forwarded to the listener's
 * chooseFilesToAdd, which does the file choosing. The event itself is never inspected.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The {@link AddFileHandler} performs add-files action.
 */
class AddFileHandler implements EventHandler<ActionEvent> {

	AddFileHandler(final FilePanel panel, final FilePanelListener listener) {
		this.panel = panel;
		this.listener = listener;
	}

	@Override
	public void handle(final ActionEvent event) {
		onAdd(event);
	}

	public void onAdd(final ActionEvent event) {
		listener.chooseFilesToAdd();
	}

	final FilePanelListener listener;
	final FilePanel panel;
}
