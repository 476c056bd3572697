/*
 * Creates the list's cells and registers the owning InspectorList as a mouse-click filter on each
 * one, so a double-click on any cell reaches the list's handler with that cell as the event
 * source.
 */
package lv.synerix.signanywhere;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

class InspectorCellFactory implements Callback<ListView<InspectorItem>, ListCell<InspectorItem>> {
	final InspectorList inspectorList;

	InspectorCellFactory(InspectorList inspectorList) {
		this.inspectorList = inspectorList;
	}
	public ListCell<InspectorItem> createCell(ListView<InspectorItem> p) {
		InspectorListCell cell = new InspectorListCell();
		cell.addEventFilter(MouseEvent.MOUSE_CLICKED, inspectorList);
		return cell;
	}

	@Override
	public ListCell<InspectorItem> call(ListView<InspectorItem> p) {
		return createCell(p);
	}
}
