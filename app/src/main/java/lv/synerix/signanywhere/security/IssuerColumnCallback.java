/*
 * Provides the issuer column's cell text: TableView calls call once per row, which delegates to
 * getIssuer for the row's CryptoTokenCertificate.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.pasts.eme.util.X509CertificateInfo;

class IssuerColumnCallback
        implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {

    final PinAdminDialog dialog;

    public ObservableValue<String> getIssuer(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> p) {
        X509Certificate cert = p.getValue().getCertificate();
        // Only the common name of the issuer's X.500 principal is shown, not the full
        // distinguished name; X509CertificateInfo.getCommonName extracts it and a new, unbound
        // property wraps it.
        return new SimpleStringProperty(X509CertificateInfo.getCommonName(cert.getIssuerX500Principal()));
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> param) {
        return this.getIssuer(param);
    }

    IssuerColumnCallback(PinAdminDialog pinAdminDialog) {

        super();

        dialog = pinAdminDialog;
    }
}
