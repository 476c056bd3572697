/*
 * Loads the PIN state shown by the PIN change dialog. compute reads the info of the request's
 * first and second PIN tokens into a two-slot array. onResult hands the array to showInfo, which
 * stores both entries in the dialog, checks each for a lock and updates the status. A failure is
 * logged and dismisses the dialog before the error is shown over the pin controller's stage.
 */
package lv.synerix.signanywhere.security;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

/**
 * Reads the token info of the request's tokens, shows their PIN status and enables the confirm
 * button. A locked PIN/PUK closes the dialog instead.
 */
class TokenInfoLoadTask extends NestedLoopTask {

    final PinChangeDialog dialog;

    TokenInfoLoadTask(PinChangeDialog owner, OverlayProvider overlayProvider) {
        super(overlayProvider);
        dialog = owner;
    }

    public CryptoTokenInfo[] readTokenInfo() {
        CryptoToken first = dialog.request.getPin1Token();
        CryptoToken second = dialog.request.getPin2Token();
        // Slot 0 holds getPin1Token's info and slot 1 holds getPin2Token's. A missing token leaves
        // null in its slot, so the array always has two entries.
        return new CryptoTokenInfo[] {
                first != null ? first.getTokenInfo() : null,
                second != null ? second.getTokenInfo() : null };
    }

    public void showInfo(CryptoTokenInfo[] info) {
        // Both entries are stored before any lock check, so the dialog keeps them even when a
        // check returns early.
        dialog.firstTokenInfo = info[0];
        dialog.secondTokenInfo = info[1];
        if (info[0] != null) {
            // When checkLocked returns true, showInfo returns at once. The second token is then
            // not checked, and the confirm button is not enabled.
            if (dialog.checkLocked(dialog.request.getPin1Token(), info[0])) {
                return;
            }
            dialog.updateStatus(info[0]);
        }
        if (info[1] != null) {
            if (dialog.checkLocked(dialog.request.getPin2Token(), info[1])) {
                return;
            }
            dialog.updateStatus(info[1]);
        }
        dialog.confirmButton.setDisable(false);
    }

    @Override
    public void onError(Throwable error) {
        PinChangeDialog.logger.error(error.getMessage(), error);
        dialog.dismiss();
        ErrorReportDialog.showError(dialog.pinController.getStage(),
                LocalizedStrings.getString("token.general.error"), error);
    }

    @Override
    public void onResult(Object object) {
        showInfo((CryptoTokenInfo[]) object);
    }

    @Override
    public Object compute() {
        return readTokenInfo();
    }
}
