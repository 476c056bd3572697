/*
 * Provides the subject column's cell text: TableView calls call once per row, which delegates to
 * getSubject for the row's CryptoTokenCertificate.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.pasts.eme.util.X509CertificateInfo;

class SubjectColumnCallback
        implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {

    final PinAdminDialog dialog;

    public ObservableValue<String> getSubject(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> p) {
        X509Certificate c = p.getValue().getCertificate();
        // Shows only the common name from the certificate's subject X.500 principal, read by
        // X509CertificateInfo.getCommonName and wrapped in a new, unbound property on each call.
        return new SimpleStringProperty(X509CertificateInfo.getCommonName(c.getSubjectX500Principal()));
    }

    SubjectColumnCallback(PinAdminDialog pinAdminDialog) {

        super();

        dialog = pinAdminDialog;
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> param) {
        return this.getSubject(param);
    }
}
