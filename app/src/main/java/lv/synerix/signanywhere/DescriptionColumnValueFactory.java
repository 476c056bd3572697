/*
 * Supplies the text for the description column of the certificate field table. Each call takes the
 * row's DisplayItem and flattens its description, which may span several lines, into a single
 * line. It returns a new property that is not bound to the item, so later edits to the item do not
 * update the cell.
 */
package lv.synerix.signanywhere;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Saraksta paskaidrojuma kolonnas vērtiba.
 *
 */
class DescriptionColumnValueFactory implements Callback<TableColumn.CellDataFeatures<DisplayItem, String>, ObservableValue<String>> {
		
  final CertificateViewer owner;
	
	DescriptionColumnValueFactory(final CertificateViewer owner) {
		this.owner = owner;
	}

  public ObservableValue<String> getDescriptionValue(TableColumn.CellDataFeatures<DisplayItem, String> cellData) {
    String desc = "";
    DisplayItem item = (DisplayItem) cellData.getValue();
    if (item.description != null) {
      // Each line is trimmed and followed by one space. For example, "CN=A\n  O=B" becomes "CN=A
      // O=B ", with a trailing space. A null description gives an empty string.
      String[] sp = item.description.split("\n");
      for (String s : sp) {
    	  desc += s.trim() + " ";
      }
    }
    return new SimpleStringProperty(desc);
  }

  @Override
  public ObservableValue<String> call(TableColumn.CellDataFeatures<DisplayItem, String> cellData) {
    return getDescriptionValue(cellData);
  }

}
