/*
 * Runs mobile eID device signing as a JavaFX Task on its own thread: call delegates to
 * performSigning, which asks TrustedXApi.signOnDevice for signatures using the owner's access
 * token, identity alias, data and control code, and stores them in the owner's signatures field.
 */
package lv.synerix.signanywhere.flow;

import javafx.concurrent.Task;

import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.ui.Alerts;
import lv.synerix.signanywhere.ui.DeviceSignDialog;

class DeviceSignTask extends Task<Void> {

    final byte[] data;
    final String dataHash;
    final DeviceSignDialog progressDialog;
    final TxKeyAccessor owner;

    DeviceSignTask(TxKeyAccessor txKeyAccessor, byte[] bytes, String hash, DeviceSignDialog dialog) {
        owner = txKeyAccessor;
        this.data = bytes;
        this.dataHash = hash;
        this.progressDialog = dialog;
    }

    protected Void performSigning() {
        try {
            this.owner.signatures = this.owner.trustedXApi.signOnDevice(owner.accessToken, owner.certificateEntry.getAlias(), data, owner.signatureController, dataHash);
        } catch (Exception ex) {
            // The alert appears only while the progress dialog is still open; otherwise the
            // failure is dropped and signatures keep their earlier value.
            if (progressDialog.isOpen()) {
                TxKeyAccessor.log.warn("Error while getting device signature: " + ex.getMessage());
                progressDialog.close();
                Alerts.show(owner.stage, SignAnywhere.getAppTitle(), Localization.getString("TxKeyAccessoreIDScan.0"), 3, 1);
            }
        }
        // Close the dialog whatever the outcome
        progressDialog.close();
        return null;
    }

    @Override
    protected Void call() {
        return performSigning();
    }
}
