/*
 * Action handler for the chooser's close or cancel button; it calls dismiss, which clears the
 * selected row and closes the stage.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CancelHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    CancelHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        dialog.dismiss();
    }
}
