/*
 * Builds and shows a modal window with one PDF signature's identifier, signer name, signing time,
 * timestamp, an optional validation summary, location and reason, plus a button that opens the
 * signer's certificate. The static show method constructs the dialog, builds the window and its
 * widgets in initStage, fills them in populateFields, then blocks until the window closes.
 * Optional rows exist only when their value is non-blank, and populateFields treats their
 * still-null fields as rows to skip. The summary string is computed once in the constructor and
 * shared by both steps.
 */
package lv.synerix.signanywhere.pdf;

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
import lv.synerix.signable.PdfSignatureInfo;
import lv.synerix.signanywhere.CertificateViewer;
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
 * Modal dialog showing one PDF signature with its timestamp and validation summary.
 */
public final class PdfSignatureDialog extends StageDialog {

    private static final Logger LOGGER = LogManager.getLogger(PdfSignatureDialog.class);

    private Button closeButton;
    private Button certificateButton;

    private TextField sltSignatureId;
    private TextField sltSigner;
    private TextField sltSigningTime;
    private TextField sltTimestamp;
    private TextField sltReason;
    private TextField sltLocation;
    private TextArea infoArea;
    private VBox root;

    final PdfSignatureInfo signature;
    private final SignatureValidationResult result;
    private final String summary;


    /**
     * Returns only after the window has been closed, because showAndWait blocks the calling thread
     * until then; result may be null, which populateFields handles for the timestamp row.
     */
    public static void show(Stage owner, PdfSignatureInfo sig, SignatureValidationResult result) {
        // The order is required. initStage() creates the fields, populateFields() fills them, and only
        // then does showAndWait block.
        PdfSignatureDialog dlg = new PdfSignatureDialog(sig, result);
        dlg.initStage(owner, Modality.WINDOW_MODAL);
        dlg.populateFields();
        dlg.stage.showAndWait();
    }

    public PdfSignatureDialog(PdfSignatureInfo signature, SignatureValidationResult result) {
        this.signature = signature;
        this.result = result;
        // The summary is computed once here; initStage() uses it to decide whether the info area exists
        // at all.
        this.summary = ValidationTexts.legalBasisText(result);
    }


    @Override
    protected void initStage(Stage owner, Modality modality) {
        super.initStage(owner, modality);
        stage.setTitle(LocalizedStrings.getString("PdfSignatureContainer.0"));
        // Fixed initial size; the form's minimum size set further down keeps its rows from being
        // squeezed if the user shrinks the window.
        stage.setWidth(600);
        stage.setHeight(400);

        closeButton = new Button(LocalizedStrings.getString("close"));
        certificateButton = new Button(LocalizedStrings.getString("PdfSignatureContainer.2"));

        closeButton.setMinWidth(80);
        // As the cancel button, it also fires on the Escape key, so both paths end in dismiss().
        closeButton.setCancelButton(true);
        closeButton.setOnAction(event -> dismiss());

        certificateButton.setMinWidth(80);
        // The certificate is read from the signature only when the button is clicked, and the
        // viewer is opened with this dialog's stage as its owner.
        certificateButton.setOnAction(event -> CertificateViewer.showCertificate(stage, signature.getCertificate()));

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        buttons.getStyleClass().add("button-pane");
        buttons.getChildren().addAll(certificateButton, closeButton);

        FormGrid form = new FormGrid();
        // Rows appear in the grid in the order of these add calls, so the four fixed fields always
        // come first, above the separator.
        sltSignatureId = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.4"));
        sltSigner = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.5"));
        sltSigningTime = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.6"));
        sltTimestamp = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.7"));
        form.addSeparator();

        // Optional rows are created only for non-empty values. populateFields skips the ones left
        // null.
        if (TextUtils.isNotBlank(summary)) {
            infoArea = form.addTextArea(LocalizedStrings.getString("EDoc2SignatureContainer.3"), false);
            // Capping the width and enabling wrapping with two preferred rows makes a long summary
            // wrap inside the area instead of widening the whole dialog.
            infoArea.setMaxWidth(400);
            infoArea.setWrapText(true);
            infoArea.setPrefRowCount(2);
        }

        // The location is added before the reason, so it appears above it in the form.
        if (TextUtils.isNotBlank(signature.getLocation())) {
            sltLocation = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.10"));
        }
        if (TextUtils.isNotBlank(signature.getReason())) {
            sltReason = form.addTextField(LocalizedStrings.getString("PdfSignatureContainer.9"));
        }

        form.setHgap(4.0);
        form.setVgap(4.0);
        form.setAlignment(Pos.CENTER_LEFT);
        form.setPadding(new Insets(10));
        // Keeps the form from shrinking below its preferred size when the window is made smaller.
        form.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        VBox vBox1 = new VBox();
        vBox1.getChildren().addAll(form);
        // Letting the form's container take all extra vertical space keeps the button bar pinned
        // to the bottom of the window as it grows.
        VBox.setVgrow(vBox1, Priority.ALWAYS);

        root = new VBox();
        root.getChildren().addAll(vBox1, buttons);
        // The theme class on the root and the stylesheet added below together give the dialog the
        // shared application styling.
        root.getStyleClass().add("SA_THEME");

        final Scene scene = new Scene(root);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
    }

    private void populateFields() {
        sltSignatureId.setText(signature.getSignatureId());
        sltSigner.setText(signature.getCertificateCommonName());
        // Formatted with the shared date-time pattern, while the timestamp below is formatted by
        // ValidationTexts together with its qualification.
        sltSigningTime.setText(DateFormats.DATE_TIME.format(signature.getSigningTime()));
        Date timestamp = signature.getTimeStampTime();
        // result may be null, in which case a null qualification is passed on.
        sltTimestamp.setText(ValidationTexts.formatTimestamp(timestamp,
                result != null ? result.getTimestampQualification() : null));


        // The area exists only when initStage found a non-blank summary; the same summary value
        // fills it here.
        if (infoArea != null) {
            infoArea.setText(summary);
        }

        // Reason and location are each set only if initStage created their row, which happened
        // only for a non-blank value.
        if (sltReason != null) {
            sltReason.setText(signature.getReason());
        }

        if (sltLocation != null) {
            sltLocation.setText(signature.getLocation());
        }
    }

    private String getStatusText(int status) {
        return LocalizedStrings.getString("PdfSignatureContainer.15");
    }


    @Override
    public void dismiss() {
        // Closing the stage ends the showAndWait call in show, so that method returns to its
        // caller.
        stage.close();
    }
}
