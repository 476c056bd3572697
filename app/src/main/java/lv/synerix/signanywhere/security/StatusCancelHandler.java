/*
 * Cancel button action closes the dialog without calling applyReminder, so the token's stored
 * reminder stays as it was.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handler for button "Cancel".
 */
class StatusCancelHandler implements EventHandler<ActionEvent> {

    final CertificateStatusDialog dialog;

    StatusCancelHandler(CertificateStatusDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void handle(ActionEvent event) {
                
        dialog.dismiss();
    }

}
