/*
 * Cancel-button handler for PinDialog: it marks the dialog cancelled, then closes it.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handle pin cancel
 */
class PinCancelHandler implements EventHandler<ActionEvent>  {
    
    final PinDialog dialog;
    
    PinCancelHandler(PinDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void handle(ActionEvent e) {
    	cancel(e);
    }
 
	public void cancel(ActionEvent e) {
    	// Set before closing so that getPins returns null rather than the typed text.
    	dialog.cancelled = true;
        dialog.close();
	}
    
}
