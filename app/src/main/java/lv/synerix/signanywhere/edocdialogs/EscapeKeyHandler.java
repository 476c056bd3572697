package lv.synerix.signanywhere.edocdialogs;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Checks for the escape key.
 *
 */
class EscapeKeyHandler implements EventHandler<KeyEvent> {

	final ValidationResultContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 */
	EscapeKeyHandler(final ValidationResultContainer container) {
		super();
		this.container = container;
	}

	@Override
	public void handle(KeyEvent event) {
		// Other keys are left alone so tree navigation still works; only Escape closes the result
		// dialog.
		if (event.getCode() == KeyCode.ESCAPE) {
			container.dismiss();
		}
	}
}
