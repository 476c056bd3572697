/*
 * Displays the progress of one batch signing task in a centred white box: a caption, a wrapping
 * detail line, and a progress bar with a status text overlaid on it. bindTask connects these to
 * the task's title, progress and message properties. The cancel button only sets the task's
 * cancel-request flag. unbindTask detaches the task and re-enables the button, so the same panel
 * can be reused for the next run.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Display task progress
 * 
 */
public class BatchProgressPanel extends ThemedPane implements EventHandler<ActionEvent>{

	private final static double BAR_WIDTH = 400;

	private Label detailLabel;
	private Label statusLabel;
	private ProgressBar progressBar;
	private Button cancelButton;
	
	private BatchSignTask currentTask;
	
	/**
	 * Constructs an instance.
	 *
	 * @param labelText the text to display above the progress indicator
	 */
	public BatchProgressPanel(final String labelText) {
		super(false);
		VBox box = new VBox(4);
		box.setMaxWidth(USE_PREF_SIZE);
		box.setMaxHeight(USE_PREF_SIZE);
		box.setPadding(new Insets(10));
		box.setStyle("-fx-background-color: white;");
		setAlignment(box, Pos.CENTER);
		setCenter(box);
		
		Label label = new Label(labelText);
		box.getChildren().add(label);
		
		detailLabel = new Label("");
		detailLabel.setWrapText(true);
		detailLabel.setMaxWidth(BAR_WIDTH);
		box.getChildren().add(detailLabel);
		
		progressBar = new ProgressBar();
		progressBar.setPrefHeight(18);
		progressBar.setPrefWidth(BAR_WIDTH);
		
		statusLabel = new Label();
		StackPane pane = new StackPane();
		pane.getChildren().addAll(progressBar, statusLabel);
		box.getChildren().add(pane);
		
		cancelButton = new Button(LocalizedStrings.getString("BatchProgressPanel.2"));
		cancelButton.setOnAction(this);
		HBox hbox = new HBox(10);
		hbox.setAlignment(Pos.CENTER_RIGHT);
		hbox.getChildren().add(cancelButton);
		box.getChildren().add(hbox);
	}
	
	@Override
	public boolean isValid() {
		// Always reports false from isValid.
		return false;
	}

	public void onAction(ActionEvent e) {
		if (e.getSource() == cancelButton && currentTask != null) {
			// prevent multiple clicks
			cancelButton.setDisable(true);
			currentTask.setCancelRequested(true);
		}
	}
	
	/**
	 * Unbinds any earlier task first, so only one task drives the labels, the bar and the cancel
	 * button at a time.
	 */
	public void bindTask(final BatchSignTask task) {
		unbindTask();
		currentTask = task;
		detailLabel.textProperty().bind(task.titleProperty());
		progressBar.progressProperty().bind(task.progressProperty());
		statusLabel.textProperty().bind(task.messageProperty());
	}
	
	public void unbindTask() {
		currentTask = null;
		cancelButton.setDisable(false);
		detailLabel.textProperty().unbind();
		progressBar.progressProperty().unbind();
		statusLabel.textProperty().unbind();
	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}
}
