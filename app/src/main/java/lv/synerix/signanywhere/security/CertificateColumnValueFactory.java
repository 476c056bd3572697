/*
 * Supplies the cell text for one table column by mapping a fixed column index to a CertificateRow
 * getter. CertificateChooser.createColumn makes one instance per column with indexes 0 to 5, in
 * the order token, subject, issuer, expiry, purpose, status.
 */
package lv.synerix.signanywhere.security;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

class CertificateColumnValueFactory
        implements Callback<CellDataFeatures<CertificateRow, String>, ObservableValue<String>> {

    private static final int COL_TOKEN = 0;
    private static final int COL_SUBJECT = 1;
    private static final int COL_ISSUER = 2;
    private static final int COL_EXPIRY = 3;
    private static final int COL_PURPOSE = 4;
    private static final int COL_STATUS = 5;

    private int columnIndex;

    public CertificateColumnValueFactory(final int columnIndex) {
        this.columnIndex = columnIndex;
    }

    @Override
    public ObservableValue<String> call(
            final CellDataFeatures<CertificateRow, String> features) {
        // A new unbound property is built on each call, so the cell shows the row's text as it was
        // at that moment.
        return new SimpleStringProperty(columnValue(features.getValue()));
    }

    private String columnValue(final CertificateRow row) {
        switch (columnIndex) {
        case COL_TOKEN:
            return row.getTokenLabel();
        case COL_SUBJECT:
            return row.getSubjectName();
        case COL_ISSUER:
            return row.getIssuerName();
        case COL_EXPIRY:
            return row.getExpiryText();
        case COL_PURPOSE:
            return row.getPurpose();
        case COL_STATUS:
            return row.getStatusText();
        // An unknown index gives null, which RowStyledCell shows as blank.
        default:
            return null;
        }
    }
}
