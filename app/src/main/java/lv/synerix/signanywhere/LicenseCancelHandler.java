/*
 * Action handler for the license dialog's second button; it hands off to the dialog's dismiss,
 * which chooses between closing the window and exiting.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handle license cancel
 */
class LicenseCancelHandler implements EventHandler<ActionEvent>  {
    
    final LicenseDialog dialog;
    
    LicenseCancelHandler(LicenseDialog owner) {
        this.dialog = owner;
    }
    
    @Override
    public void handle(ActionEvent e) {
    	dismiss(e);
    }
 
	public void dismiss(ActionEvent e) {
		dialog.dismiss();
	}
    
}
