/*
 * Runs a validation inside a window-modal dialog and shows its progress and outcome.
 * showValidation builds the stage, creates the validation task and starts it through a
 * ValidationService, then blocks in showAndWait until the stage closes, so the value it returns is
 * whatever showResult stored by then, or null if showResult never ran. Progress reaches
 * statusLabel through showProgress and ProgressUpdater, while the button handlers call back into
 * dismiss or set continued. configure has to come before showValidation, because initStage reads
 * the message, button text and handler when it builds the controls.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eparaksts.validation.Validatable;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.eparaksts.validation.ValidationType;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides validation progress and results presentation panel.
 */
class ValidationContainer extends StageDialog {

	static final Logger log = LogManager.getLogger(ValidationContainer.class);
	
	private VBox contentBox;
	
	/**
	 * Package-private so that ProgressUpdater can write the current step into it.
	 */
	Label statusLabel;
	private Label warningLabel;
	private Button detailsButton;
	Button cancelButton;
	private Button confirmButton;
	private Button continueButton;
	
	/**
	 * Assigned once by runValidation; ValidationService hands this same task to its worker, and
	 * dismiss cancels it.
	 */
	Task<ValidationResult> validationTask;
	
	ValidationResult result;
	
	private String message;
	private String confirmText;
	private EventHandler<ActionEvent> confirmHandler;
	
	final boolean continueAllowed;
	final boolean detailsEnabled;
	
	/**
	 * Set only by ContinueHandler just before it dismisses the dialog.
	 */
	boolean continued;
	
	/**
	 * 
	 * @param continueAllowed should the 'Continue' button be available if validation has failed.
	 */
	public ValidationContainer(boolean continueAllowed, boolean detailsEnabled) {
		this.continueAllowed = continueAllowed;
		this.detailsEnabled = detailsEnabled;
	}
	
	public void configure(String message, String confirmText, EventHandler<ActionEvent> confirmHandler) {
		this.message = message;
		this.confirmText = confirmText;
		this.confirmHandler = confirmHandler;
	}

	public ValidationResult showValidation(Stage parent, Validatable validatable, ValidationPolicy policy) {
		initStage(parent, Modality.WINDOW_MODAL);
		runValidation(validatable, policy);
		return getResult();
	}
	@Override
	protected void initStage(Stage parent, Modality modality) {
		super.initStage(parent, modality);
		
		stage.setTitle(LocalizedStrings.getString("ValidationContainer.0"));
		stage.setResizable(true);

		contentBox = new VBox(10);
		contentBox.setAlignment(Pos.TOP_LEFT);
		contentBox.setPadding(new Insets(10));
		
		statusLabel = new Label();
		statusLabel.setMinHeight(38);
		statusLabel.setAlignment(Pos.TOP_LEFT);

		contentBox.getChildren().add(statusLabel);

		warningLabel = new Label(message);
		warningLabel.setGraphic(new ImageView(ImageResources.icon16("16x16_pdf_validation_warning.png")));
		warningLabel.setWrapText(true);

		confirmButton = new Button(confirmText);
		// confirmHandler may be null; showResult reveals this button only for a PASSED result when
		// a handler is set.
		confirmButton.setOnAction(confirmHandler);
		confirmButton.setMinWidth(80);
		// The confirm, continue and details buttons start hidden; showResult decides which of them
		// to reveal.
		confirmButton.setVisible(false);
		
		continueButton = new Button(LocalizedStrings.getString("continue"));
		continueButton.setOnAction(new ContinueHandler(this));
		continueButton.setMinWidth(80);
		continueButton.setVisible(false);

		detailsButton = new Button(LocalizedStrings.getString("details"));
		// The details tree is owned by the parent stage, not by this dialog's stage.
		detailsButton.setOnAction(new DetailsHandler(this, parent));
		detailsButton.setMinWidth(80);
		detailsButton.setVisible(false);
		
		cancelButton = new Button(LocalizedStrings.getString("cancel"));
		// As the cancel button, it also fires on Escape, so Escape dismisses the dialog and
		// cancels the task.
		cancelButton.setCancelButton(true);
		cancelButton.setMinWidth(80);
		cancelButton.setOnAction(new CancelHandler(this));
		
		HBox buttonBox = new HBox(10);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setPadding(new Insets(10));
		buttonBox.getStyleClass().add("button-pane");
		
		Region region = new Region();
		
		buttonBox.getChildren().addAll(confirmButton, region, continueButton, detailsButton, cancelButton);
		// The growing spacer pushes the confirm button to the left edge and keeps the other
		// buttons on the right.
		HBox.setHgrow(region, Priority.ALWAYS);
		
		
		VBox rootBox = new VBox();
		rootBox.setPrefWidth(500);
		rootBox.setPrefHeight(160);
		rootBox.getChildren().addAll(contentBox, buttonBox);
		rootBox.getStyleClass().add("SA_THEME");
		rootBox.getStyleClass().add("background-white");
		
		VBox.setVgrow(contentBox, Priority.ALWAYS);

		Scene scene = new Scene(rootBox);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		
		stage.setScene(scene);
		stage.sizeToScene();
	}

	private synchronized void runValidation(Validatable validatable, ValidationPolicy policy) {
		// A task already exists, so a repeated call neither starts a second validation nor shows
		// the stage again.
		if (validationTask != null) {
			return;
		}
		// The task must be assigned before start, because ValidationService.createTask returns
		// this field.
		validationTask = new ValidationTask(this, validatable, policy);
		
		ValidationService validationService = new ValidationService(this);
		validationService.start();
		
		center();
		// Blocks until dismiss closes the stage, so showValidation returns only after the user
		// leaves the dialog.
		stage.showAndWait();
	}
	
	public ValidationResult getResult() {
		return result;
	}
	
	public boolean isContinued() {
		return continued;
	}
	
	void showResult(ValidationResult result) {
		this.result = result;
		
		detailsButton.setVisible(result != null);
		
		ValidationStatus status = result.getStatus();
		
		statusLabel.setGraphic(new ImageView(statusIcon(status)));
		
		// Example: a FAILED result with continueAllowed set to false skips the middle branch and
		// gets text 2 with the failed status message inserted; with continueAllowed set to true,
		// isContinuable chooses between text 4 together with the Continue button and text 5 alone.
		if (status==ValidationStatus.UNCHECKED) {
			statusLabel.setText(LocalizedStrings.getString("ValidationContainer.3"));
			continueButton.setVisible(continueAllowed);
			
		} else if (status==ValidationStatus.FAILED && continueAllowed) {
			if (isContinuable(result)) {
				statusLabel.setText(LocalizedStrings.getString("ValidationContainer.4"));
				continueButton.setVisible(true);
			} else {
				statusLabel.setText(LocalizedStrings.getString("ValidationContainer.5"));
			}
		} else {
			statusLabel.setText(MessageFormat.format(LocalizedStrings.getString("ValidationContainer.2"), ValidationTexts.statusMessage(status)));
		}
		
		// The warning text is appended under the status label only here, so it appears only after
		// a passed validation that has a confirm action.
		if (status==ValidationStatus.PASSED && confirmHandler!=null) {
			contentBox.getChildren().add(warningLabel);
			confirmButton.setVisible(true);
		}
	}
	
	
	/**
	 * Walks the whole result tree and returns false as soon as any FAILED node has type STRUCTURE,
	 * SIGNATURE_VALUE or SIGNATURE_EDOC_DATA_OBJECT_REFERENCES. Example: a failed root with a
	 * failed SIGNATURE_METHOD child gives true, but a failed SIGNATURE_VALUE child at any depth
	 * gives false.
	 */
	private boolean isContinuable(ValidationResult result) {
		if (result.getStatus()==ValidationStatus.FAILED) {
			if (result.getType()==ValidationType.STRUCTURE 
					|| result.getType()==ValidationType.SIGNATURE_VALUE
					|| result.getType()==ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES) {
				return false;	
			}
		}
		for (ValidationResult subResult : result.getResults()) {
			if (!isContinuable(subResult)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void dismiss() {
		// Cancelling before closing stops progress updates, since showProgress checks isCancelled.
		if (validationTask!=null) {
			validationTask.cancel();
		}
		stage.close();
	}
	
	/**
	 * Shared with ValidationResultContainer; a null status or any status other than PASSED,
	 * UNCHECKED and FAILED gets the gray icon.
	 */
	static Image statusIcon(ValidationStatus status) {
		if (ValidationStatus.PASSED.equals(status)) {
			return ImageResources.icon16("bullet_square_glass_green.png");
		} else if (ValidationStatus.UNCHECKED.equals(status)) {
			return ImageResources.icon16("bullet_square_glass_yellow.png");
		} else if (ValidationStatus.FAILED.equals(status)) {
			return ImageResources.icon16("bullet_square_glass_red.png");
		} else {
			return ImageResources.icon16("bullet_square_glass_gray.png");
		}
	}

	
	
	public void showProgress(ValidationType type) {
		// Updates that arrive after cancellation are dropped; the others are posted with runLater
		// so the label is changed on the JavaFX application thread.
		if (validationTask!=null && validationTask.isCancelled()) {
			return;
		}
		Platform.runLater(new ProgressUpdater(this, type));
	}
}
