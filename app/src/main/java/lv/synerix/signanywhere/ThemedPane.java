/*
 * Abstract border pane that can set its background to -fx-base; subclasses must implement isValid.
 */
package lv.synerix.signanywhere;

import javafx.scene.layout.BorderPane;

public abstract class ThemedPane extends BorderPane {
	public ThemedPane(boolean initTheme) { 
		if (initTheme) {
			setStyle("-fx-background-color: -fx-base;"); 
		}
	}
	public abstract boolean isValid();
}
