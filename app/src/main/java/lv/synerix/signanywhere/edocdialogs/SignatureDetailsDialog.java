/*
 * Shows one eDoc signature in a modal window built around a single signature object. show creates
 * the dialog, initStage builds the window with a form of six text fields and two buttons, and
 * populateFields copies values from the signature into those fields. Both buttons hand the dialog
 * itself to their action handlers. populateFields formats the values with DateFormats,
 * ValidationTexts and EdocMessages before they reach the fields.
 */
package lv.synerix.signanywhere.edocdialogs;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signable.EdocSignatureInfo;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.ValidationTexts;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal, read-only summary of one eDoc signature: signer, certificate name, signing and timestamp
 * times, type and level.
 */
public final class SignatureDetailsDialog extends StageDialog {

	private static final Logger LOG = LogManager.getLogger(SignatureDetailsDialog.class);

	private Button closeButton;
	private Button certificateButton;
	/**
	 * The six field references stay null until initStage assigns them, so populateFields fails if
	 * it is called first.
	 */
	private TextField signatureIdField;
	private TextField creatorField;
	private TextField signingTimeField;
	private TextField timestampField;
	private TextField signatureTypeField;
	private TextField signatureLevelField;
	private VBox root;

	/**
	 * Package-private and set only by the constructor; populateFields reads every displayed value
	 * from it.
	 */
	EdocSignatureInfo signature;

	/**
	 * Order matters: initStage creates the fields, populateFields fills them, and showAndWait then
	 * blocks until closed.
	 */
	public static void show(Stage owner, EdocSignatureInfo signature) {
		SignatureDetailsDialog dialog = new SignatureDetailsDialog(signature);
		dialog.initStage(owner, Modality.WINDOW_MODAL);
		dialog.populateFields();
		dialog.stage.showAndWait();
	}

	/**
	 * Only stores the signature; no window or field exists until initStage runs.
	 */
	public SignatureDetailsDialog(EdocSignatureInfo signature) {
		this.signature = signature;
	}

	@Override
	protected void initStage(Stage owner, Modality modal) {
		super.initStage(owner, modal);
		this.stage.setTitle(LocalizedStrings.getString("EDocSignatureContainer.0"));
		this.stage.setMinWidth(450);
		this.stage.setMinHeight(300);

		closeButton = new Button(LocalizedStrings.getString("close"));
		certificateButton = new Button(LocalizedStrings.getString("EDocSignatureContainer.2"));

		closeButton.setMinWidth(80);
		// As the cancel button it also fires on Escape, so the key and a click both reach the same
		// ContainerCloseHandler.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new ContainerCloseHandler(this));

		certificateButton.setMinWidth(80);
		certificateButton.setOnAction(new ShowCertificateHandler(this));

		HBox buttonPanel = new HBox(10);
		buttonPanel.setAlignment(Pos.CENTER_RIGHT);
		buttonPanel.setPadding(new Insets(10));
		buttonPanel.getStyleClass().add("button-pane");
		// The order of addAll places the certificate button left of close, and CENTER_RIGHT pushes
		// both buttons to the right edge.
		buttonPanel.getChildren().addAll(certificateButton, closeButton);

		final FormGrid uiProperties = new FormGrid();

		// Form rows appear in the order addInput is called. The separator below splits the id,
		// creator and time rows from the type and level rows.
		signatureIdField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.4"));
		creatorField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.5"));
		signingTimeField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.6"));
		timestampField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.7"));
		uiProperties.addSeparator();
		signatureTypeField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.8"));
		signatureLevelField = uiProperties.addInput(LocalizedStrings.getString("EDocSignatureContainer.9"));

		uiProperties.setHgap(4);
		uiProperties.setVgap(4);
		uiProperties.setAlignment(Pos.CENTER_LEFT);
		uiProperties.setPadding(new Insets(10));
		// NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the form never shrinks below its
		// preferred size.
		uiProperties.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

		VBox content = new VBox();
		content.getChildren().addAll(uiProperties);
		// Content takes the extra height, which keeps the button bar at the bottom.
		VBox.setVgrow(content, Priority.ALWAYS);

		root = new VBox();
		root.getChildren().addAll(content, buttonPanel);

		root.getStyleClass().add("SA_THEME");

		Scene scene = new Scene(root);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		this.stage.setScene(scene);
	}

	/**
	 * Fills the fields from the signature. Needs initStage to have run, and a signature whose type
	 * is not null.
	 */
	private void populateFields() {
		this.signatureIdField.setText(signature.getSignatureId());
		this.creatorField.setText(signature.getCertificateCommonName());
		this.signingTimeField.setText(DateFormats.DATE_TIME.format(signature.getSigningTime()));
		// The timestamp time goes through ValidationTexts.formatTimestamp with a null second
		// argument, while the signing time above goes straight to DateFormats.
		Date stampTime = signature.getTimeStampTime();
		this.timestampField.setText(ValidationTexts.formatTimestamp(stampTime, null));
		// getSignatureType is called twice, once here for the type label and once below for its
		// level, so both fields describe the same type object.
		this.signatureTypeField.setText(EdocMessages.signatureTypeName(signature.getSignatureType()));
		// Levels outside 1 to 3 show as blank.
		this.signatureLevelField.setText(EdocMessages.signatureLevelName(signature.getSignatureType().getSignatureLevel()));
	}

	@Override
	public void dismiss() {
		// Closing the stage ends the showAndWait call in show, which then returns to its caller.
		this.stage.close();
	}
}
