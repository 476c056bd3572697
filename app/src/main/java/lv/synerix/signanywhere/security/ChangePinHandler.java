/*
 * Click handler for the change-PIN button: it opens PinChangeDialog for the combo's selected
 * token, passing false where UnblockPinHandler passes true.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ChangePinHandler
        implements EventHandler<ActionEvent> {

    final PinAdminDialog dialog;

    ChangePinHandler(PinAdminDialog owner) {
        super();
        dialog = owner;
    }

    public void onChangePin(ActionEvent event) {
        TokenEntry currentSlot = dialog.tokenCombo.getSelectionModel().getSelectedItem();
        // An empty combo gives no selection, so the click does nothing.
        if (currentSlot == null) {
            return;
        }
        PinChangeDialog.show(dialog, currentSlot, false);

    }

    @Override
    public void handle(ActionEvent event) {
        onChangePin(event);
    }
}
