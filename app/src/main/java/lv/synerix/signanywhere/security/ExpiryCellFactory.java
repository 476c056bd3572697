/*
 * Supplies the expiry column of TokenDialog's certificate table by formatting each certificate's
 * notAfter date with the application's shared DATE_FORMAT.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.synerix.signanywhere.Formats;

class ExpiryCellFactory implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {
	final TokenDialog dialog;
	
	ExpiryCellFactory(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	public ObservableValue<String> cellValue(CellDataFeatures<CryptoTokenCertificate, String> c) {
		X509Certificate cert = c.getValue().getCertificate();
		// notAfter is the last instant the certificate is valid. Because the cell holds text,
		// sorting would compare formatted strings rather than dates, and TokenDialog turns sorting
		// off on all four columns.
		String commonName = Formats.DATE_FORMAT.format(cert.getNotAfter());
		SimpleStringProperty s = new SimpleStringProperty(commonName);
		return s;
	}

	@Override
	public ObservableValue<String> call(CellDataFeatures<CryptoTokenCertificate, String> c) {
		return cellValue(c);
	}
}
