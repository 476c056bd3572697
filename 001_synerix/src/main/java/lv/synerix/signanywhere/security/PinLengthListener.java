package lv.synerix.signanywhere.security;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class PinLengthListener implements ChangeListener<String> {
    final PaceUnlockDialog dialog;

    PinLengthListener(PaceUnlockDialog pinDialog) {
        this.dialog = pinDialog;
    }

    // Cuts the input down to the six-digit PIN length
    public void onPinChanged(final ObservableValue<? extends String> observableValue, final String oldVal, final String newVal) {
        if ((newVal != null) && newVal.length() > 6) {
            this.dialog.pinField.setText(newVal.substring(0, 6));
        } else {
            this.dialog.updateConfirmState();
        }
    }

    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldVal, String newVal) {
        onPinChanged(observableValue, oldVal, newVal);
    }
}
