/*
 * Read-only panel for the chosen signature, showing the signer name, the timestamp and, once a
 * validation result exists, its qualification. setSignature records the signature id and timestamp
 * and then calls refresh. refresh looks the result up in the owner's SignatureValidationState and
 * rebuilds the rows. The header's info button asks the owner to show details for the recorded id.
 */
package lv.synerix.signanywhere;

import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lv.eparaksts.validation.SignatureValidationResult;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.dialog.ReadOnlyTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SignaturePropertiesPane extends VBox implements EventHandler<ActionEvent> {
	private static final Logger LOG = LogManager.getLogger(SignaturePropertiesPane.class);

	private SignPanel owner;
	private String signatureId;
	private Date timestamp;

	protected FormGrid rows;
	private TextField nameField;
	private TextField timeField;
	private TextField validationField;
	private Button actionButton;

	/**
	 * The name and time rows are present from construction; only refresh can add the validation
	 * row.
	 */
	public SignaturePropertiesPane(SignPanel owner) {
		this.owner = owner;
		setId("SA_SignatureProperties");

		HeaderBox header = new HeaderBox("title-label");
		header.setTitle(LocalizedStrings.getString("SignaturePropertiesPanel.1"));
		actionButton = header.createInfoButton();
		actionButton.setOnAction(this);

		rows = new FormGrid();
		nameField = new ReadOnlyTextField();
		timeField = new ReadOnlyTextField();
		validationField = new ReadOnlyTextField();

		getChildren().addAll(header, rows);
		updateRows(false);
	}

	/**
	 * Rows are rebuilt from scratch in a fixed order: name, then validation only when available,
	 * then time.
	 */
	public void updateRows(boolean validationAvailable) {
		rows.clearRows();
		rows.addLabeledRow(LocalizedStrings.getString("SignaturePropertiesPanel.2"), nameField);
		if (validationAvailable) {
			rows.addLabeledRow(LocalizedStrings.getString("SignaturePropertiesPanel.0"), validationField);
		}
		rows.addLabeledRow(LocalizedStrings.getString("SignaturePropertiesPanel.3"), timeField);
	}

	public void setSignature(SignatureInfo info) {
		signatureId = info.getSignatureId();
		timestamp = info.getTimeStampTime();

		nameField.setText(info.getCertificateCommonName());
		// The time is first shown without a qualification; refresh replaces it when a result
		// exists.
		timeField.setText(ValidationTexts.formatTimestamp(timestamp, null));

		refresh();
	}

	public void refresh() {
		SignatureValidationState controller = owner.getSignatureController();
		SignatureValidationResult result = controller.getSignatureResult(signatureId);
		if (result != null) {
			timeField.setText(ValidationTexts.formatTimestamp(timestamp, result.getTimestampQualification()));
			validationField.setText(ValidationTexts.qualificationText(result));
		}
		// With no result, the validation row is dropped, but the field keeps any text from an
		// earlier signature until a later result overwrites it.
		updateRows(result != null);
	}

	@Override
	public void handle(ActionEvent event) {
		if (event.getSource() == actionButton) {
			owner.showSignatureDetails(signatureId);
		}
	}
}
