/*
 * Runs the device signing call for one digest on a worker thread and stores the returned
 * signatures in the owner's shared signatures field. The owner blocks on the security code dialog
 * while this runs, so the task dismisses that dialog on every exit path to release the caller.
 */
package lv.synerix.signanywhere.flow;

import javafx.concurrent.Task;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.SecurityCodeDialog;

/**
 * Task that requests a device signature for the eID scan flow.
 */
class EidScanSignTask extends Task<Void> {
    final TxKeyAccessor owner;
    final byte[] digest;
    final String challenge;
    final SecurityCodeDialog dialog;

    EidScanSignTask(TxKeyAccessor owner, byte[] digest, String challenge, SecurityCodeDialog dialog) {
        this.owner = owner;
        this.digest = digest;
        this.challenge = challenge;
        this.dialog = dialog;
    }

    protected Void call() {

        try {
			owner.signatures = owner.txApi.signDeviceRaw(owner.accessToken, owner.certificateEntry.getAlias(), digest, owner.session, challenge);
        } catch (Exception e) {
            // An already closed dialog means the user dismissed it, so no error is shown and
            // signatures stays null, which requestSignatures reports as a cancel.
            if(!dialog.isShowing()){
                //Cancelled
            } else {
                TxKeyAccessor.LOG.warn("Error while getting device signature: " + e.getMessage());
                dialog.dismiss();
                MessageDialog.showMessage(
                        owner.stage,
                        SignAnywhere.getTitle(),
                        LocalizedStrings.getString("TxKeyAccessoreIDScan.0"),
                        3,
                        1);
            }
        }

        dialog.dismiss();
        return null;
    }
}
