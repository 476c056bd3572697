/*
 * Keeps the CAN text of the PACE unlock dialog at most six characters and asks the dialog to
 * recheck its confirm state on any other change.
 */
package lv.synerix.signanywhere.security;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class CanLengthListener implements ChangeListener<String> {
    final PaceUnlockDialog dialog;

    CanLengthListener(PaceUnlockDialog dialog) {
        this.dialog = dialog;
    }

    // Cuts the input down to the six-digit CAN length
    public void onCanChanged(final ObservableValue<? extends String> observableValue, final String oldVal, final String newVal) {
        // A null value goes to the else branch. For example, "1234567" is cut to "123456" by
        // setText, and updateConfirmState is not called in this pass.
        if ((newVal != null) && newVal.length() > 6) {
            this.dialog.canField.setText(newVal.substring(0, 6));
        } else {
            this.dialog.updateConfirmState();
        }
    }

    @Override
    public void changed(ObservableValue<? extends String> observableValue, String oldVal, String newVal) {
        onCanChanged(observableValue, oldVal, newVal);
    }
}
