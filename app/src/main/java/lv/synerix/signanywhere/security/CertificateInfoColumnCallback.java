/*
 * Supplies the text for the last column of the certificate table. TableView calls call once per
 * row, which hands the row's CryptoTokenCertificate to getInfo. getInfo then maps the row's
 * X509Certificate through CertificateUtils.describePurpose.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;

/**
 * Info column cell: its text comes from CertificateUtils.describePurpose for the row's
 * certificate.
 */
class CertificateInfoColumnCallback implements
        Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {

    /**
     * Owning dialog, stored by the constructor; the cell text is computed from the certificate
     * alone.
     */
    final PinAdminDialog dialog;

    CertificateInfoColumnCallback(PinAdminDialog pinAdminDialog) {

        super();

        dialog = pinAdminDialog;
    }

    public ObservableValue<String> getInfo(
            TableColumn.CellDataFeatures<CryptoTokenCertificate, String> p) {
        X509Certificate certificate = p.getValue().getCertificate();
        String info = CertificateUtils.describePurpose(certificate);
        // A new, unbound property on each call makes the cell a snapshot of describePurpose at
        // render time.
        return new SimpleStringProperty(info);
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> param) {
        return this.getInfo(param);
    }
}
