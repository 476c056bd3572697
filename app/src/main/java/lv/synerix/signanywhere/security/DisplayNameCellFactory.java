/*
 * Supplies the fourth column of TokenDialog's certificate table by passing each row's X509
 * certificate through CertificateFormatter.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;

class DisplayNameCellFactory implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {
	final TokenDialog dialog;
	
	DisplayNameCellFactory(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * A new, unbound property is built on every call, so the cell holds the text as of that call.
	 * The local is named commonName but holds whatever CertificateFormatter.format returns.
	 */
	public ObservableValue<String> cellValue(CellDataFeatures<CryptoTokenCertificate, String> c) {
		X509Certificate cert = c.getValue().getCertificate();
		String commonName = CertificateFormatter.format(cert);
		SimpleStringProperty s = new SimpleStringProperty(commonName);
		return s;
	}

	@Override
	public ObservableValue<String> call(CellDataFeatures<CryptoTokenCertificate, String> c) {
		return cellValue(c);
	}
}
