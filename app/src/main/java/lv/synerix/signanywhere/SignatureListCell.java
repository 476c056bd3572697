/*
 * List cell that shows an item's display name and the graphic from SignatureItem.getGraphic, and
 * clears both for empty or null rows.
 */
package lv.synerix.signanywhere;

import javafx.scene.control.ListCell;

public class SignatureListCell extends ListCell<SignatureItem> {

	@Override
	public void updateItem(SignatureItem item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText("");
			setGraphic(null);
		}
		if (item == null) {
			setText("");
			setGraphic(null);
		} else {
			setText(item.getDisplayName());
			setGraphic(item.getGraphic());
		}
	}
}
