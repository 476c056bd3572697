/*
 * Brings the frame tied to one window-menu entry to the front when that entry is chosen;
 * rebuildWindowMenu creates one per entry.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class WindowItemHandler implements EventHandler<ActionEvent> {

	final AppFrame frame;
	final MainMenuBar menuBar;

	WindowItemHandler(MainMenuBar menuBar, AppFrame frame) {
		this.menuBar = menuBar;
		this.frame = frame;
	}

	public void onSelect(ActionEvent e) {
		frame.bringToFront();
	}

	@Override
	public void handle(ActionEvent e) {
		onSelect(e);
	}

}
