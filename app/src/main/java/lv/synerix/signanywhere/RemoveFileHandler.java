/*
 * Action handler behind the remove button. It hands the file list's current selection, as
 * InspectorItem objects, to the listener's removeItems, which decides whether and how the items
 * are removed.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The {@link RemoveFileHandler} performs remove-files action.
 */
class RemoveFileHandler implements EventHandler<ActionEvent> {

	RemoveFileHandler(final FilePanel panel, final FilePanelListener listener) {
		this.panel = panel;
		this.listener = listener;
	}

	@Override
	public void handle(final ActionEvent event) {
		onRemove(event);
	}

	public void onRemove(final ActionEvent event) {
		listener.removeItems(panel.fileList.getSelectionModel()
				.getSelectedItems());
	}

	final FilePanelListener listener;
	final FilePanel panel;
}
