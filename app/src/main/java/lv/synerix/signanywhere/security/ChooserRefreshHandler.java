package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Refresh button: runs refresh on the FX thread that delivers the event.
 */
class ChooserRefreshHandler
        implements EventHandler<ActionEvent> {

    final CertificateChooser dialog;

    ChooserRefreshHandler(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(final ActionEvent event) {
        dialog.refresh();
    }
}
