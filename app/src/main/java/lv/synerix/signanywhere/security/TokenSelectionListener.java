/*
 * Keeps the dialog in step with the token combo: each change of the combo's value, whatever the
 * old and new tokens, runs updateControls.
 */
package lv.synerix.signanywhere.security;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class TokenSelectionListener implements ChangeListener<TokenEntry> {

    final PinAdminDialog dialog;

    TokenSelectionListener(PinAdminDialog owner) {
        super();
        dialog = owner;
    }

    @Override
    public void changed(
            ObservableValue<? extends TokenEntry> observableValue,
            TokenEntry oldToken,
            TokenEntry newToken) {
        dialog.updateControls();
    }
}
