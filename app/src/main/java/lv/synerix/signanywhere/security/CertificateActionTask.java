/*
 * Runs a status check of one certificate row in compute, with the overlay provider given to
 * NestedLoopTask. On success it redraws the chooser table and the details of that row. A failure
 * is logged through the chooser's logger and shown in an error dialog over the chooser's stage.
 */
package lv.synerix.signanywhere.security;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.NodeUtils;

/**
 * Checks the status of one row, revocation included, and shows the new status.
 */
class CertificateActionTask extends NestedLoopTask {

    final CertificateChooser dialog;
    final CertificateRow row;

    CertificateActionTask(final CertificateChooser dialog, final OverlayProvider overlayProvider,
            final CertificateRow row) {
        super(overlayProvider);
        this.dialog = dialog;
        this.row = row;
    }

    @Override
    public Object compute() {
        // refreshStatus changes the row itself, and compute returns that same row. onResult then
        // reads the row field instead of the result.
        CertificateStatusMonitor.refreshStatus(row, true);
        return row;
    }

    @Override
    public void onResult(final Object result) {
        NodeUtils.refreshTable(dialog.table);
        dialog.updateDetails(row);
    }

    @Override
    public void onError(final Throwable error) {
        CertificateChooser.logger.error(error.getMessage(), error);
        ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("token.general.error"), error);
    }
}
