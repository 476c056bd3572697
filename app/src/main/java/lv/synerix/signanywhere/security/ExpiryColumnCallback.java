/*
 * Provides the expiry column's cell text; TableView calls call once per row, which delegates to
 * getExpiry to read the row's X509Certificate.
 */
package lv.synerix.signanywhere.security;

import java.security.cert.X509Certificate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.synerix.signanywhere.DateFormats;

/**
 * Expiry column cell: shows the certificate's notAfter date, formatted with
 * DateFormats.DATE.
 */
class ExpiryColumnCallback
        implements Callback<TableColumn.CellDataFeatures<CryptoTokenCertificate, String>, ObservableValue<String>> {

    final PinAdminDialog dialog;

    public ObservableValue<String> getExpiry(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> p) {
        X509Certificate cert = p.getValue().getCertificate();
        // The date is formatted at render time into a new, unbound property, so each cell keeps
        // that text until the table renders the row again.
        return new SimpleStringProperty(DateFormats.DATE.format(cert.getNotAfter()));
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<CryptoTokenCertificate, String> param) {
        return this.getExpiry(param);
    }

    ExpiryColumnCallback(PinAdminDialog pinAdminDialog) {

        super();

        dialog = pinAdminDialog;
    }
}
