/*
 * Renders an inspector item as its label plus its built graphic. Empty or null cells get empty
 * text and no graphic, so a reused cell never keeps a previous item's content.
 */
package lv.synerix.signanywhere;

import javafx.scene.control.ListCell;

public class InspectorListCell extends ListCell<InspectorItem> {
	public void renderItem(InspectorItem item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText("");
			setGraphic(null);
		}
		if (item == null) {
			setText("");
			setGraphic(null);
		} else {
			setText(item.label);
			setGraphic(item.buildGraphic());
		}
	}

	@Override
	public void updateItem(InspectorItem item, boolean empty) {
		renderItem(item, empty);
	}
}
