/*
 * Shows the details of one signature in a window-modal dialog: its identifier, signer common name,
 * signing time, timestamp, qualification and, when their text is not blank, a legal-basis summary,
 * production place and roles. The static show method builds the dialog, lays out the form, fills
 * it and then blocks until it closes. initStage and populateFields share the field references, and
 * each optional field stays null when its text is blank. The close and certificate buttons hand
 * the work to handler objects that receive this container.
 */
package lv.synerix.signanywhere.edocdialogs;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eparaksts.validation.SignatureValidationResult;
import lv.synerix.signable.Edoc2SignatureInfo;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.ValidationTexts;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.TextUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows eSignature/signer details.
 *
 */
public final class SignatureDetailsContainer extends StageDialog {

	private static final Logger logger = LogManager.getLogger(SignatureDetailsContainer.class);

	private Button closeButton;
	private Button certificateButton;

	private TextField signatureIdField;
	private TextField signerField;
	private TextField signingTimeField;
	private TextField timestampField;
	private TextField qualificationField;
	private TextField placeField;
	private TextField rolesField;
	private TextArea summaryArea;
	private VBox contentBox;

	/**
	 * Package-private, unlike the other state, so code in the same package, such as the handlers
	 * given this container, can reach it.
	 */
	final Edoc2SignatureInfo signature;
	private final SignatureValidationResult validationResult;
	/**
	 * Holds the legal-basis text, so initStage and populateFields use the same value.
	 */
	private final String summary;

	/**
	 * Shows container.
	 *
	 * @param stage owner.
	 * @param signature signature.
	 * @param validationResult validation result.
	 */
	public static void show(
			final Stage stage,
			final Edoc2SignatureInfo signature,
			final SignatureValidationResult validationResult) {
		SignatureDetailsContainer container =
				new SignatureDetailsContainer(signature, validationResult);
		// Order matters: initStage creates the fields, populateFields fills them, then the stage
		// is shown. Unlike the other dialogs, initStage here does not show the stage.
		container.initStage(stage, Modality.WINDOW_MODAL);
		container.populateFields();
		container.stage.showAndWait();
	}

	/**
	 * Creates container.
	 *
	 * @param signature EDoc 2.0 signature.
	 * @param validationResult optional finalized validation result.
	 */
	public SignatureDetailsContainer(final Edoc2SignatureInfo signature,
									 final SignatureValidationResult validationResult) {
		this.signature = signature;
		this.validationResult = validationResult;
		// Computed once. validationResult may be null, and a blank summary leaves out the summary
		// row.
		this.summary = ValidationTexts.legalBasisText(validationResult);
	}

	/**
	 * Builds the layout and sets the scene on the stage created by the superclass, but leaves
	 * showing the stage to the caller.
	 */
	@Override
	protected void initStage(
			final Stage owner,
			final Modality modality) {
		super.initStage(owner, modality);
		stage.setTitle(LocalizedStrings.getString("EDocSignatureContainer.0"));
		stage.setWidth(600);
		stage.setHeight(400);

		// buttons
		this.closeButton = new Button(LocalizedStrings.getString("close"));
		this.certificateButton = new Button(LocalizedStrings.getString("EDocSignatureContainer.2"));
		closeButton.setMinWidth(80);
		// Makes Escape fire the close handler as well as a click on the button.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new SignatureCloseHandler(this));
		certificateButton.setMinWidth(80);
		certificateButton.setOnAction(new SignatureCertificateHandler(this));

		HBox buttonPane = new HBox(10);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.setPadding(new Insets(10));
		buttonPane.getStyleClass().add("button-pane");
		// The close button is added last, so it sits at the right edge of the right-aligned pane.
		buttonPane.getChildren().addAll(certificateButton, closeButton);

		// form
		FormGrid fb = new FormGrid();
		this.signatureIdField = (TextField)
				fb.addInput(LocalizedStrings.getString("EDocSignatureContainer.4"));
		this.signerField = (TextField)
				fb.addInput(LocalizedStrings.getString("EDocSignatureContainer.5"));
		this.signingTimeField = (TextField)
				fb.addInput(LocalizedStrings.getString("EDocSignatureContainer.6"));
		this.timestampField = (TextField)
				fb.addInput(LocalizedStrings.getString("EDocSignatureContainer.7"));
		fb.addSeparator();
		// Unlike the optional rows below, the qualification row is always present, even when
		// validationResult is null.
		this.qualificationField = (TextField)
				fb.addInput(LocalizedStrings.getString("EDoc2SignatureContainer.0"));
		// Optional rows are added only for non-blank text. Otherwise their fields stay null, which
		// populateFields checks.
		if (TextUtils.isNotBlank(summary)) {
			this.summaryArea = (TextArea)
					fb.addTextArea(LocalizedStrings.getString("EDoc2SignatureContainer.3"), false);
			summaryArea.setMaxWidth(400);
			summaryArea.setWrapText(true);
			summaryArea.setPrefRowCount(2);
		}
		if (TextUtils.isNotBlank(signature.getProductionPlaceText())) {
			this.placeField = (TextField)
					fb.addInput(LocalizedStrings.getString("EDoc2SignatureContainer.2"));
		}
		if (TextUtils.isNotBlank(signature.getRolesText())) {
			this.rolesField = (TextField)
					fb.addInput(LocalizedStrings.getString("EDoc2SignatureContainer.1"));
		}
		fb.setHgap(4);
		fb.setVgap(4);
		fb.setAlignment(Pos.CENTER_LEFT);
		fb.setPadding(new Insets(10));
		// Keeps the grid from shrinking below its preferred size when the window is small.
		fb.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

		VBox formPane = new VBox();
		formPane.getChildren().addAll(fb);
		// Lets the form pane take any extra height, which keeps the button pane at the bottom of
		// the window.
		VBox.setVgrow(formPane, Priority.ALWAYS);

		// create content
		this.contentBox = new VBox();
		contentBox.getChildren().addAll(formPane, buttonPane);
		contentBox.getStyleClass().add("SA_THEME");

		final Scene scene = new Scene(contentBox);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
	}

	/**
	 * Fills the form fields with the signature data.
	 */
	private void populateFields() {
		signatureIdField.setText(signature.getSignatureId());
		signerField.setText(signature.getCertificateCommonName());
		signingTimeField.setText(
				DateFormats.DATE_TIME.format(signature.getSigningTime()));
		final Date ts = signature.getTimeStampTime();
		// The timestamp qualification is read only when a result exists, and null is passed
		// otherwise. This matches the constructor, which accepts a null validationResult.
		timestampField.setText(ValidationTexts.formatTimestamp(ts,
				validationResult != null ? validationResult.getTimestampQualification() : null));
		// The result is passed as it is, possibly null, and the summary was computed from that
		// same value.
		qualificationField.setText(ValidationTexts.qualificationText(validationResult));
		// The null checks follow the rule set in initStage: a field that was never created means
		// its row was left out.
		if (summaryArea != null)
			summaryArea.setText(summary);
		if (placeField != null)
			placeField.setText(signature.getProductionPlaceText());
		if (rolesField != null)
			rolesField.setText(signature.getRolesText());
	}

	/**
	 * Closing the stage releases the showAndWait call in show, so the static method returns once
	 * the dialog is dismissed.
	 */
	@Override
	public void dismiss() {
		stage.close();
	}
}
