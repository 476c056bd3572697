/*
 * Static helpers that add or remove nodes and style classes only when a change is needed, and that
 * force tables and lists to rebuild their cells.
 */
package lv.synerix.signanywhere.dialog;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class NodeUtils {
	
	/**
	 * excluded true removes node; false inserts it once, at position if that lies in 0..size,
	 * otherwise at the end. E.g. position 5 with 3 children appends.
	 */
	public static void setNodeExcluded(ObservableList<Node> children, Node node, int position, boolean excluded) {
		if(excluded) {
			if(children.contains(node)) {
				children.remove(node);
			}
		} else {
			if(!children.contains(node)) {
				if(position < 0 || position > children.size()) {
					children.add(node);
				} else {
					children.add(position, node);
				}
			}
		}
	}
	
	/**
	 * Detaching the items, running a layout pass and reattaching them makes the table drop and
	 * recreate its cells. The selected item is captured first and selected again because replacing
	 * the items clears the selection; a null selection selects nothing.
	 */
	public static <T> void refreshTable(TableView<T> table) {
		ObservableList<T> items = table.getItems();
		T selected = table.getSelectionModel().getSelectedItem();
		
		table.setItems(null);
		table.layout();
		table.setItems(items);

		table.getSelectionModel().select(selected);
		table.refresh();
	}
	
	public static <T> void refreshList(ListView<T> list) {
		// Setting the factory to null and back makes the list recreate its cells with the same
		// factory. The layout request is queued to run later on the FX thread.
		Callback<ListView<T>, ListCell<T>> cellFactory = list.getCellFactory();
		list.setCellFactory(null);
		list.setCellFactory(cellFactory);
		
		
		Platform.runLater(new ListLayoutTask(list));
		
	}
	
	/**
	 * Adds the class only if absent and removes one copy only if present, so repeated calls with
	 * the same flag change nothing.
	 */
	public static void toggleStyleClass(Node node, String styleClassName, boolean include) {
		ObservableList<String> styleClass = node.getStyleClass();
		boolean contains = styleClass.contains(styleClassName); 
		if(include && !contains) {
			styleClass.add(styleClassName);
		} else if(!include && contains) {
			styleClass.remove(styleClassName);
		}
	}
}
