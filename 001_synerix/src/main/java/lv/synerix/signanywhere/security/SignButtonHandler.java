package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Sign button: runs startSigning on the FX thread that delivers the event.
 */
class SignButtonHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    SignButtonHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        dialog.startSigning();
    }
}
