/*
 * Action handler for the PIN tool button; it calls openPinTool, which acts only when the selected
 * row is not renewable.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PinToolHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    PinToolHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        dialog.openPinTool();
    }
}
