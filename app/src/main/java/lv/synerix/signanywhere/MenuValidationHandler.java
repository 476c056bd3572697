/*
 * Rebuilds the window menu's list of open frames each time that menu raises a menu validation
 * event.
 */
package lv.synerix.signanywhere;

import javafx.event.Event;
import javafx.event.EventHandler;

class MenuValidationHandler implements EventHandler<Event> {
	final MainMenuBar menuBar;

	MenuValidationHandler(MainMenuBar menuBar) {
		this.menuBar = menuBar;
	}

	@Override
	public void handle(Event e) {
		menuBar.rebuildWindowMenu();
	}

}
