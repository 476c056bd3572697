/*
 * Runs on the FX thread: it builds the stage, shows it centered and blocks until it closes, then
 * notifies the dialog lock. chooseKey's waiter also checks the closed flag set when the window
 * hides.
 */
package lv.synerix.signanywhere.dialog;

import javafx.stage.Modality;
import javafx.stage.Stage;

class MapChoiceDialogTask implements Runnable {
    final MapChoiceDialog dialog;
    final Stage owner;
    final Modality modality;
    
    MapChoiceDialogTask(MapChoiceDialog dialog, Stage owner, Modality modality) {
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
