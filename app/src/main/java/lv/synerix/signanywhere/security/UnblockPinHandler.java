/*
 * Click handler for the unblock button: it opens PinChangeDialog for the combo's selected token
 * with true, where ChangePinHandler passes false.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class UnblockPinHandler
        implements EventHandler<ActionEvent> {

    final PinAdminDialog dialog;

    UnblockPinHandler(PinAdminDialog owner) {
        super();
        dialog = owner;
    }

    public void onUnblockPin(ActionEvent event) {
        TokenEntry currentSlot = dialog.tokenCombo.getSelectionModel().getSelectedItem();
        // With nothing selected the click is ignored.
        if (currentSlot == null) {
            return;
        }
        PinChangeDialog.show(dialog, currentSlot, true);
    }

    @Override
    public void handle(ActionEvent event) {
        onUnblockPin(event);
    }
}
