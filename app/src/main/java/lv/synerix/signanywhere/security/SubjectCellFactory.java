/*
 * Supplies the subject column of TokenDialog's certificate table: X509CertificateInfo extracts the
 * common name of each certificate's subject distinguished name.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.pasts.eme.util.X509CertificateInfo;

class SubjectCellFactory implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {
	final TokenDialog dialog;
	
	SubjectCellFactory(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * A new, unbound property is made on each call, so the text is a snapshot of the certificate.
	 * IssuerCellFactory performs the same lookup on the issuer principal.
	 */
	public ObservableValue<String> cellValue(CellDataFeatures<CryptoTokenCertificate, String> c) {
		X509Certificate cert = c.getValue().getCertificate();
		String commonName = X509CertificateInfo.getCommonName(cert.getSubjectX500Principal());
		SimpleStringProperty s = new SimpleStringProperty(commonName);
		return s;
	}

	@Override
	public ObservableValue<String> call(CellDataFeatures<CryptoTokenCertificate, String> c) {
		return cellValue(c);
	}
}
