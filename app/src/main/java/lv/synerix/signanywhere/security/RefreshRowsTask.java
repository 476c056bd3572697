/*
 * Reloads every row of the certificate chooser. compute builds the list through
 * CertificateChooser.toRows, and onResult gives it to the dialog's populate. A failure is logged
 * and shown in an error dialog over the chooser's stage.
 */
package lv.synerix.signanywhere.security;

import java.util.List;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

/**
 * Reloads the token certificates with their status and puts them in the table.
 */
class RefreshRowsTask extends NestedLoopTask {

    final CertificateChooser dialog;

    RefreshRowsTask(final CertificateChooser dialog, final OverlayProvider overlayProvider) {
        super(overlayProvider);
        this.dialog = dialog;
    }

    @Override
    public Object compute() {
        return CertificateChooser.toRows(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(final Object result) {
        // The unchecked cast relies on toRows returning a List of CertificateRow. A list of
        // another element type would fail later, where an element is used.
        dialog.populate((List<CertificateRow>) result);
    }

    @Override
    public void onError(final Throwable error) {
        CertificateChooser.logger.error(error.getMessage(), error);
        ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("token.general.error"), error);
    }
}
