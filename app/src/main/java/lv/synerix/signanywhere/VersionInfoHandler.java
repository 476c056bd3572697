/*
 * Action handler kept by AboutDialog. handle forwards to onAction, which passes the about stage
 * and false to VersionInfoDialog.show.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class VersionInfoHandler implements EventHandler<ActionEvent> {
	final AboutDialog owner;
	VersionInfoHandler(AboutDialog owner) {
		this.owner=owner;
	}
	public void onAction(ActionEvent event) {
		// Opens VersionInfoDialog owned by the about dialog's stage.
		VersionInfoDialog.show(owner.stage,false);
	}
	@Override
	public void handle(ActionEvent event) { onAction(event); }
}
