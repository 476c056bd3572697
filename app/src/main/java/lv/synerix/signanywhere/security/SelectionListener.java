/*
 * Passes each newly selected row of the chooser table to updateDetails and ignores the row that
 * was selected before.
 */
package lv.synerix.signanywhere.security;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Table selection: shows the details of the newly selected row.
 */
class SelectionListener implements ChangeListener<CertificateRow> {

    final CertificateChooser dialog;

    SelectionListener(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void changed(final ObservableValue<? extends CertificateRow> observable,
            final CertificateRow oldValue, final CertificateRow newValue) {
        // When the selection is cleared, newValue is null and that null is passed on.
        dialog.updateDetails(newValue);
    }
}
