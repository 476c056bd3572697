/*
 * Supplies the name column text. call delegates to getNameValue, which wraps the row's DisplayItem
 * name in a new property. The cell shows the name as it was at this call and does not follow later
 * changes to the field.
 */
package lv.synerix.signanywhere;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Saraksta īpašību kolonnas vērtiba.
 *
 */
class NameColumnValueFactory implements Callback<TableColumn.CellDataFeatures<DisplayItem, String>, ObservableValue<String>> {
	
  final CertificateViewer owner;
	
	NameColumnValueFactory(final CertificateViewer owner) {
		this.owner = owner;
	}

  public ObservableValue<String> getNameValue(TableColumn.CellDataFeatures<DisplayItem, String> cellData) {
    DisplayItem item = (DisplayItem) cellData.getValue();
    return new SimpleStringProperty(item.name);
  }

  @Override
  public ObservableValue<String> call(TableColumn.CellDataFeatures<DisplayItem, String> cellData) {
    return getNameValue(cellData);
  }

}
