/*
 * Sends the panel's document controller back to the start page when the status bar's first label
 * is clicked, but only while the bar marks that label clickable.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class StatusBarClickHandler implements EventHandler<MouseEvent> {
	final StatusBar statusBar;
	final SignPanel panel;

	StatusBarClickHandler(StatusBar statusBar, SignPanel panel) {
		this.statusBar = statusBar;
		this.panel = panel;
	}

	public void onClick(MouseEvent event) {
		if (statusBar.clickable) {
			SigningActions.returnToStartPage(this.panel.getDocumentController());
		}
	}

	@Override
	public void handle(MouseEvent e) {
		onClick(e);
	}
}
