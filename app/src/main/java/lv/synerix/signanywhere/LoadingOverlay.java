package lv.synerix.signanywhere;

import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;

/**
 * Semi-transparent overlay with a centered progress indicator,
 * used to block interaction during background tasks.
 */
public class LoadingOverlay extends StackPane {

    public LoadingOverlay() {
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.4)");
        // Starts hidden. NestedLoopTask shows it while a task chain runs and hides it when the
        // chain finishes.
        setVisible(false);

        ProgressIndicator progressIndicator = new ProgressIndicator();
        // Equal min and max sizes keep the indicator at 50x50 instead of stretching it to fill the
        // StackPane.
        progressIndicator.setMinSize(50, 50);
        progressIndicator.setMaxSize(50, 50);

        getChildren().add(progressIndicator);
    }
}
