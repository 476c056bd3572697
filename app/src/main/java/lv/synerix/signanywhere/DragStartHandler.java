/*
 * Mouse handler that starts a copy drag from an InspectorList, using the list's own clipboard
 * content as the drag payload.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * The {@link DragStartHandler} starts dragging the clipboard content of an
 * {@link InspectorList}.
 */
class DragStartHandler implements EventHandler<MouseEvent> {

	DragStartHandler(final InspectorList fileList) {
		this.source = fileList;
	}

	@Override
	public void handle(final MouseEvent event) {
		startDrag(event);
	}

	/**
	 * No drag starts when the list yields no content. Any exception while building or starting the
	 * drag is only logged, and the event is consumed in every case.
	 */
	public void startDrag(final MouseEvent event) {
		try {
			final ClipboardContent content = source.createClipboardContent();
			if (content != null)
				source.startDragAndDrop(TransferMode.COPY).setContent(content);
		} catch (final Exception ex) {
			InspectorList.logger.error(ex.getMessage(), ex);
		}
		event.consume();
	}

	/**
	 * The source control.
	 */
	final InspectorList source;
}
