/*
 * Action handler behind the export action. It passes the file list's current selection, as
 * InspectorItem objects, to the listener's exportItems, which decides where and how they are
 * written.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * The {@link ExportFileHandler} performs export-files action.
 */
class ExportFileHandler implements EventHandler<ActionEvent> {

	ExportFileHandler(final FilePanel panel, final FilePanelListener listener) {
		this.panel = panel;
		this.listener = listener;
	}

	@Override
	public void handle(final ActionEvent event) {
		onExport(event);
	}

	public void onExport(final ActionEvent event) {
		listener.exportItems(panel.fileList.getSelectionModel()
				.getSelectedItems());
	}

	final FilePanelListener listener;
	final FilePanel panel;
}
