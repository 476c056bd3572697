package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Confirm button: closes the dialog, keeping the selection, once the selected row is accepted.
 */
class ConfirmHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    ConfirmHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        if (dialog.confirmSelection(true)) {
            dialog.stage.close();
        }
    }
}
