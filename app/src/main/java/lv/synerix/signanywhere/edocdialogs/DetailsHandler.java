package lv.synerix.signanywhere.edocdialogs;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

/**
 * Shows extended results of validation.
 *
 */
class DetailsHandler implements EventHandler<ActionEvent> {

	final Stage stage;
	final ValidatorContainer container;

	/**
	 * Constructs handler for the object.
	 *
	 * @param container container.
	 * @param stage owner stage.
	 */
	DetailsHandler(final ValidatorContainer container, final Stage stage) {
		super();
		this.container = container;
		this.stage = stage;
	}

	@Override
	public void handle(final ActionEvent event) {
		// Opens the result tree over the owner stage given at construction, not over the validator
		// dialog. container.result is read at click time.
		ValidationResultContainer.show(stage, container.result);
	}
}
