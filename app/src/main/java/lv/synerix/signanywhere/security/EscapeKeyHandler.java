/*
 * Key handler on the certificate table: Escape calls dismiss on the chooser, which clears the
 * selected row and closes the stage; other keys are ignored.
 */
package lv.synerix.signanywhere.security;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler
        implements EventHandler<KeyEvent> {

    final CertificateChooser dialog;

    EscapeKeyHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE) {
            dialog.dismiss();
        }
    }
}
