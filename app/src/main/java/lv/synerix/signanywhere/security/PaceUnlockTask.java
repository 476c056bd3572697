/*
 * Runs one PACE unlock for the token and CAN chosen in PinAdminDialog.startPaceUnlock. compute
 * calls PaceUnlocker.unlock, and onResult shows a success message built from the result's terminal
 * name. onError separates a retryable CAN rejection from all other errors.
 */
package lv.synerix.signanywhere.security;

import java.text.MessageFormat;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.MessageDialog;

class PaceUnlockTask
        extends NestedLoopTask {

    final PinAdminDialog dialog;
    final TokenEntry slot;
    final String can;

    PaceUnlockTask(PinAdminDialog owner, OverlayProvider overlayProvider, TokenEntry token, String password) {
        super(overlayProvider);
        dialog = owner;
        slot = token;
        can = password;
    }

    public UnlockResult unlock() {
        return PaceUnlocker.unlock(slot, can);
    }

    public void showResult(UnlockResult value) {
        // MessageFormat inserts the terminal name into the localized pattern.
        String message = MessageFormat.format(LocalizedStrings.getString("PACEUnlockDialog.6"), value.getTerminalName());
        MessageDialog.showMessage(dialog.stage, LocalizedStrings.getString("PACEUnlockDialog.0"), message, 1, 1);
    }

    @Override
    public void onError(Throwable error) {
        // In PaceUnlocker, PACEUnlockException is thrown only when the card rejects the CAN; that
        // failure gets a warning log and a plain message so the user can try again. Anything else,
        // such as the IllegalArgumentException for a CAN that is not six digits, is logged as an
        // error and shown via ErrorReportDialog.
        if (error instanceof PACEUnlockException && ((PACEUnlockException) error).isRetryable()) {
            PinAdminDialog.logger.warn(error.getMessage(), error);
            MessageDialog.showMessage(
                    dialog.stage,
                    LocalizedStrings.getString("PACEUnlockDialog.0"),
                    error.getMessage(),
                    3,
                    1);
        } else {
            PinAdminDialog.logger.error(error.getMessage(), error);
            ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("PACEUnlockDialog.5"), error);
        }
    }

    @Override
    public void onResult(Object object) {
        // compute returns unlock's UnlockResult, so the cast holds.
        showResult((UnlockResult) object);
    }

    @Override
    public Object compute() {
        return unlock();
    }
}
