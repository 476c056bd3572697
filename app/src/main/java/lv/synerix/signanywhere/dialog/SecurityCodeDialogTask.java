/*
 * Runs on the FX thread: it builds the dialog's stage, shows it centered and blocks until it
 * closes, then wakes every thread waiting on the dialog's lock, such as showBlocking.
 */
package lv.synerix.signanywhere.dialog;

import javafx.stage.Modality;
import javafx.stage.Stage;

class SecurityCodeDialogTask implements Runnable{
    final SecurityCodeDialog dialog;
    final Stage owner;
    final Modality modality;
    
    SecurityCodeDialogTask(SecurityCodeDialog dialog, Stage owner, Modality modality) {
        this.dialog = dialog;
        this.owner = owner;
        this.modality = modality;
    }
    
    @Override
    public void run() {
        dialog.initStage(owner, modality);
        dialog.showCenteredAndWait();
        synchronized(dialog.lock) {
            dialog.lock.notifyAll();
        }
    }
}
