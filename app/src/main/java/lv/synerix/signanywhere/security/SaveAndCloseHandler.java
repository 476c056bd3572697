package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * OK button action saves the reminder and dismisses the dialog.
 */
class SaveAndCloseHandler implements EventHandler<ActionEvent> {

    final CertificateStatusDialog dialog;

    SaveAndCloseHandler(CertificateStatusDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void handle(ActionEvent event) {
                                
        // Save reminder
        dialog.applyReminder();
        
        // Dismiss dialog
        dialog.dismiss();
    }

}
