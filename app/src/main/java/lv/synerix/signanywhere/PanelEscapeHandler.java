/*
 * Watches key presses on the sign panel and, for Escape only, asks the panel to close its stacked
 * child panes; every other key is ignored.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class PanelEscapeHandler implements EventHandler<KeyEvent> {
	final SignPanel panel;

	PanelEscapeHandler(SignPanel panel) {
		this.panel = panel;
	}

	public void onEscape(KeyEvent event) {
		if (event.getCode() == KeyCode.ESCAPE) {
			this.panel.confirmChildrenClose();
		}
	}

	@Override
	public void handle(KeyEvent e) {
		onEscape(e);
	}

}
