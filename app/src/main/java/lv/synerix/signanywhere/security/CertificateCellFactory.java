package lv.synerix.signanywhere.security;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Shared by all columns. Each call builds a new RowStyledCell linked back to this factory, so no
 * cell instance is reused across columns.
 */
class CertificateCellFactory
        implements
        	Callback<TableColumn<CertificateRow, String>,
        	TableCell<CertificateRow, String>> {

	/**
	 * Creates a {@link javafx.scene.control.TableCell TableCell} that will have
	 * its text and style dependant on the data in the associated row.
	 * @return The created cell.
	 */
	@Override
	public TableCell<CertificateRow, String> call(TableColumn<CertificateRow, String> col) {
		return new RowStyledCell(this);
	}
}
