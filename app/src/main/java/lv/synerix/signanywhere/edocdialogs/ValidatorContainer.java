/*
 * Runs edoc validation in a modal progress dialog and reports whether the caller may proceed.
 * validate prepares the window, then startValidation starts a ValidationTask through
 * ValidationService and blocks in showAndWait; the result is returned only after the window
 * closes. doCheck posts progress text to the FX thread, and updateResult sets the final label and
 * decides whether continue appears.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.pasts.eme.edoc.EDOCValidatorListener;
import lv.pasts.eme.edoc.EDOCValidatorResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validation result container, which asks for continue if warnings were
 * detected.
 *
 */
public final class ValidatorContainer
		extends StageDialog
		implements EDOCValidatorListener {

	static final Logger logger = LogManager.getLogger(ValidatorContainer.class);

	private VBox contentBox;

	Label statusLabel;
	private Button detailsButton;
	Button cancelButton;
	private Button continueButton;

	/**
	 * Set once by startValidation and returned by ValidationService.createTask; a non-null value
	 * also marks that a validation has already started.
	 */
	Task<EDOCValidatorResult> validationTask;
	EDOCValidatorResult result;

	final boolean allowContinue;
	final boolean showDetails;
	/**
	 * Stays false unless ContinueHandler sets it; read through isContinued after the dialog has
	 * closed.
	 */
	boolean continued;


	/**
	 * Constructs container.
	 *
	 * @param allowContinue if should offer to continue
	 */
	public ValidatorContainer(final boolean allowContinue, final boolean showDetails) {
		super();
		this.allowContinue = allowContinue;
		this.showDetails = showDetails;
	}

	/**
	 * Validates the document/signature in dialog.
	 *
	 * @param owner owner stage.
	 * @param doc document.
	 * @return validation result.
	 */
	public EDOCValidatorResult validate(final Stage owner, final EdocSignableDoc doc) {
		initStage(owner, Modality.WINDOW_MODAL);
		startValidation(doc);
		// Reached only after showAndWait returns; holds whatever updateResult stored, or null if
		// it never ran.
		return getResult();
	}

	@Override
	protected void initStage(final Stage owner, final Modality modality) {
		super.initStage(owner, modality);
		stage.setTitle(LocalizedStrings.getString("EDocValidatorContainer.0"));
		stage.setResizable(true);

		this.contentBox = new VBox(10);
		contentBox.setAlignment(Pos.TOP_LEFT);
		contentBox.setPadding(new Insets(10));
		this.statusLabel = new Label();
		contentBox.getChildren().add(statusLabel);

		// buttons rendering
		this.continueButton = new Button(LocalizedStrings.getString("continue"));
		continueButton.setOnAction(new ContinueHandler(this));
		continueButton.setMinWidth(80);
		continueButton.setVisible(false);
		this.detailsButton = new Button(LocalizedStrings.getString("details"));
		// The details window is owned by the caller's stage, not by this dialog.
		detailsButton.setOnAction(new DetailsHandler(this, owner));
		detailsButton.setMinWidth(80);
		detailsButton.setVisible(false);
		this.cancelButton = new Button(LocalizedStrings.getString("cancel"));
		cancelButton.setCancelButton(true);
		cancelButton.setMinWidth(80);
		cancelButton.setOnAction(new CancelHandler(this));
		HBox buttonPane = new HBox(10);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.setPadding(new Insets(10));
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.getChildren().addAll(continueButton, detailsButton, cancelButton);

		VBox root = new VBox();
		root.setPrefWidth(500);
		root.setPrefHeight(140);
		root.getChildren().addAll(contentBox, buttonPane);
		root.getStyleClass().add("SA_THEME");
		root.getStyleClass().add("background-white");

		VBox.setVgrow(contentBox, Priority.ALWAYS);

		final Scene scene = new Scene(root);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
		stage.sizeToScene();
	}

	private synchronized void startValidation(final EdocSignableDoc doc) {
		// A second call on the same container returns immediately, without starting another
		// validation or showing the window again.
		if (validationTask != null) {
			return;
		}

		this.validationTask = new ValidationTask(this, doc);
		// The service pulls the task from validationTask, so the assignment above must come before
		// start().
		final Service<EDOCValidatorResult> svc = new ValidationService(this);
		svc.start();

		center();
		stage.showAndWait();
	}

	/**
	 * Returns the validation result.
	 *
	 * @return validation result.
	 */
	public EDOCValidatorResult getResult() {
		return result;
	}

	/**
	 * Checks if the user chose to continue.
	 *
	 * @return true if continue was pressed.
	 */
	public boolean isContinued() {
		return continued;
	}

	void updateResult(final EDOCValidatorResult validatorResult) {
		this.result = validatorResult;
		detailsButton.setVisible(validatorResult != null);

		int checkStatus = validatorResult.getCriticalResult().getCheckStatus();

		statusLabel.setGraphic(new ImageView(getStatusIcon(checkStatus)));
		// Example: status 2 with allowContinue true shows ValidationContainer.4 and the continue
		// button only if no node of type 23 or 231 has status 2; otherwise it shows
		// ValidationContainer.5 with no continue button. Status 3 shows the hint and offers
		// continue when allowContinue is set; any other status, or status 2 without allowContinue,
		// leaves continue hidden.
		if (checkStatus == 2 && allowContinue) {
			if (isAllValid(validatorResult)) {
				statusLabel.setText(LocalizedStrings.getString("ValidationContainer.4"));
				continueButton.setVisible(true);
			} else {
				statusLabel.setText(LocalizedStrings.getString("ValidationContainer.5"));
			}
		} else {
			statusLabel.setText(LocalizedStrings.getString("EDOCValidatorContainer.39") + ": " + EdocMessages.validatorHint(checkStatus));

			if (checkStatus == 3) {
				continueButton.setVisible(allowContinue);
			}
		}
	}

	/**
	 * Recurses through the whole result tree and returns false at the first node whose own check
	 * status is 2 and whose type is 23 or 231; it tests each node's own check status rather than
	 * its critical result.
	 */
	private boolean isAllValid(final EDOCValidatorResult result) {
		// a check of type 23 or 231 with status 2 anywhere in the tree blocks continuing
		if (result.getCheckStatus() == 2
				&& (result.getType() == 23
				|| result.getType() == 231 ))
			return false;

		for (EDOCValidatorResult vr : result.getResults()) {
			if (!isAllValid(vr)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void dismiss() {
		if (validationTask != null) {
			// Cancelling also makes doCheck drop any further progress callbacks from the
			// validator.
			this.validationTask.cancel();
		}
		stage.close();
	}

	@Override
	public void doCheck(final int type) {
                // The label is touched only on the FX thread via Platform.runLater; once the task
                // is cancelled, no more updates are queued.
                if (validationTask != null && validationTask.isCancelled()) return;
		Platform.runLater(new StatusUpdateRunnable(this, type));
	}

	/**
	 * Maps a check status to an icon: 1 green, 2 red, 3 yellow, anything else gray; shared with
	 * ValidationResultContainer.
	 */
	static Image getStatusIcon(final int checkStatus) {
		switch (checkStatus) {
			case 1:
				return ImageResources.icon16("bullet_square_glass_green.png");
			case 2:
				return ImageResources.icon16("bullet_square_glass_red.png");
			case 3:
				return ImageResources.icon16("bullet_square_glass_yellow.png");
			default:
				return ImageResources.icon16("bullet_square_glass_gray.png");
		}
	}
}
