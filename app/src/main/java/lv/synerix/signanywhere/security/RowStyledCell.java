/*
 * Table cell that shows its column text and marks its whole row with an error or warning style
 * class, based on the row's CertificateRow status.
 */
package lv.synerix.signanywhere.security;

import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

class RowStyledCell extends TableCell<CertificateRow, String> {

    final CertificateCellFactory owner;

    RowStyledCell(final CertificateCellFactory owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void updateItem(final String text, final boolean empty) {
        super.updateItem(text, empty);
        // Empty cells and null text show nothing, clearing text left from a previous item.
        if (!empty && text != null) {
            setText(text);
        } else {
            setText(null);
        }
        final TableRow<CertificateRow> tableRow = getTableRow();
        if (tableRow != null) {
            final ObservableList<String> styleClass = tableRow.getStyleClass();
            // Rows are reused for other items, so both classes are removed before one is added;
            // without this a row would keep an old style after its item changes.
            styleClass.remove("table-row-error");
            styleClass.remove("table-row-warning");
            final Object value = tableRow.getItem();
            if (value != null && (value instanceof CertificateRow)) {
                final CertificateRow row = (CertificateRow) value;
                if (row.isError()) {
                    styleClass.add("table-row-error");
                } else if (row.isWarning()) {
                    styleClass.add("table-row-warning");
                }
            }
        }
    }
}
