/*
 * Creates each SignatureListCell for the signature list and registers the owning SignatureListView
 * as a click filter on it, so that double-clicks on any cell reach that view's handle method.
 */
package lv.synerix.signanywhere;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

class CellFactory implements Callback<ListView<SignatureItem>, ListCell<SignatureItem>> {

	final SignatureListView listView;

	CellFactory(SignatureListView listView) {
		this.listView = listView;
	}

	@Override
	public ListCell<SignatureItem> call(ListView<SignatureItem> view) {
		SignatureListCell listCell = new SignatureListCell();
		listCell.addEventFilter(MouseEvent.MOUSE_CLICKED, listView);
		return listCell;
	}
}
