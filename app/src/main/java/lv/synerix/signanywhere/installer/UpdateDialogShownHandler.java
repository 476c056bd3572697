/*
 * Starts an update check when the update dialog is shown, but only if the shared UpdateManager is
 * idle. Opening the dialog during a check or download leaves that work alone.
 */
package lv.synerix.signanywhere.installer;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

class UpdateDialogShownHandler implements EventHandler<WindowEvent> {

	final UpdateDialog dialog; 
	
	UpdateDialogShownHandler(UpdateDialog dialog) {
		this.dialog = dialog;
	}

	public void onShown(WindowEvent event) {
		UpdateManager umgr = UpdateManager.getInstance();
		if (umgr.getState() == UpdateManager.STATE_IDLE) {
			umgr.startCheck();
		}
	}

	@Override
	public void handle(WindowEvent ev) {
		onShown(ev);
	}

}
