package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * eID button: shows eID info for the selected row.
 */
class EidInfoHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    EidInfoHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        dialog.showEidInfo();
    }
}
