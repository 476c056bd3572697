/*
 * Selecting a day count in the dialog's combo box also selects the reminder radio, so choosing a
 * lead time turns reminders on.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SelectReminderHandler implements EventHandler<ActionEvent> {

    final CertificateStatusDialog dialog;

    SelectReminderHandler(CertificateStatusDialog dialog) {
        this.dialog = dialog;
    }

    
    @Override
    public void handle(ActionEvent event) {

        // Automatically select the radio
        dialog.reminderRadio.setSelected(true);
    }
    
}
