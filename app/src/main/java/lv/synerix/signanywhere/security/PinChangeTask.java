/*
 * Carries one batch of PIN operations from the PIN change dialog through NestedLoopTask. compute
 * hands the batch to the dialog's performChange, and onResult passes the returned value back to
 * handleResult. onError logs the failure and shows a general token error over the dialog's stage.
 */
package lv.synerix.signanywhere.security;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

/**
 * Runs the dialog's PIN change/unlock operations off the FX thread and hands the result back to
 * the dialog.
 */
class PinChangeTask extends NestedLoopTask {

    final PinChangeDialog dialog;
    final PinOperationBatch operations;

    PinChangeTask(PinChangeDialog owner, OverlayProvider overlayProvider, PinOperationBatch operations) {
        super(overlayProvider);
        dialog = owner;
        this.operations = operations;
    }

    @Override
    public void onError(Throwable error) {
        PinChangeDialog.logger.error(error.getMessage(), error);
        ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("token.general.error"), error);
    }

    @Override
    public void onResult(Object object) {
        // The cast holds only when compute returned a PinChangeResult. Any other type fails here
        // with ClassCastException.
        dialog.handleResult((PinChangeResult) object);
    }

    @Override
    public Object compute() {
        return dialog.performChange(operations);
    }
}
