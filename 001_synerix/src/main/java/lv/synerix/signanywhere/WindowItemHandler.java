package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Holds the frame it was created for and brings that frame to the front when its Window item is
 * chosen.
 */
class WindowItemHandler implements EventHandler<ActionEvent> {

	final AppFrame document;
	final MainMenuBar menuBar;

	WindowItemHandler(MainMenuBar menuBar, AppFrame document) {
		this.menuBar = menuBar;
		this.document = document;
	}

	public void onSelect(ActionEvent e) {
		document.bringToFront();
	}

	@Override
	public void handle(ActionEvent e) {
		onSelect(e);
	}

}
