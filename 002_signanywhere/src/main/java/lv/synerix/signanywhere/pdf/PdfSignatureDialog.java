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
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.FormPane;
import lv.synerix.signanywhere.Messages;
import lv.synerix.signanywhere.SignatureFormatter;
import lv.synerix.signanywhere.dialog.BaseDialog;
import lv.synerix.signanywhere.resource.StyleSheets;
import lv.synerix.signanywhere.util.Strings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog showing one PDF signature with its timestamp and validation summary.
 */
public final class PdfSignatureDialog extends BaseDialog {

    private static final Logger LOGGER = LogManager.getLogger(PdfSignatureDialog.class);

    private Button closeButton;
    private Button signButton;

    private TextField sltName;
    private TextField sltDetails;
    private TextField sltSigningTime;
    private TextField sltTimestamp;
    private TextField secondaryField;
    private TextField tertiaryField;
    private TextArea infoArea;
    private VBox root;

    final SignatureInfo signable;
    private final SignatureValidationResult result;
    private final String summary;


    public static void show(Stage owner, SignatureInfo sig, SignatureValidationResult result) {
        // The order is required. open() creates the fields, populateFields() fills them, and only
        // then does showAndWait block.
        PdfSignatureDialog dlg = new PdfSignatureDialog(sig, result);
        dlg.open(owner, Modality.WINDOW_MODAL);
        dlg.populateFields();
        dlg.stage.showAndWait();
    }

    public PdfSignatureDialog(SignatureInfo signable, SignatureValidationResult result) {
        this.signable = signable;
        this.result = result;
        // The summary is computed once here; open() uses it to decide whether the info area exists
        // at all.
        this.summary = SignatureFormatter.formatValidationSummary(result);
    }


    @Override
    protected void open(Stage owner, Modality modality) {
        super.open(owner, modality);
        stage.setTitle(Messages.getString("PdfSignatureContainer.0"));
        stage.setWidth(600);
        stage.setHeight(400);

        closeButton = new Button(Messages.getString("close"));
        signButton = new Button(Messages.getString("PdfSignatureContainer.2"));

        closeButton.setMinWidth(80);
        closeButton.setCancelButton(true);
        closeButton.setOnAction(new PdfSignatureCloseHandler(this));

        signButton.setMinWidth(80);
        signButton.setOnAction(new PdfSignatureButtonHandler(this));

        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        buttons.getStyleClass().add("button-pane");
        buttons.getChildren().addAll(signButton, closeButton);

        FormPane form = new FormPane();
        sltName = form.addTextField(Messages.getString("PdfSignatureContainer.4"));
        sltDetails = form.addTextField(Messages.getString("PdfSignatureContainer.5"));
        sltSigningTime = form.addTextField(Messages.getString("PdfSignatureContainer.6"));
        sltTimestamp = form.addTextField(Messages.getString("PdfSignatureContainer.7"));
        form.addSeparator();

        // Optional rows are created only for non-empty values. populateFields skips the ones left
        // null.
        if (Strings.isNotEmpty(summary)) {
            infoArea = form.addTextArea(Messages.getString("EDoc2SignatureContainer.3"), false);
            infoArea.setMaxWidth(400);
            infoArea.setWrapText(true);
            infoArea.setPrefRowCount(2);
        }

        // Tertiary is added before secondary, so it appears above it in the form.
        if (Strings.isNotEmpty(signable.getTertiaryInfo())) {
            tertiaryField = form.addTextField(Messages.getString("PdfSignatureContainer.10"));
        }
        if (Strings.isNotEmpty(signable.getSecondaryInfo())) {
            secondaryField = form.addTextField(Messages.getString("PdfSignatureContainer.9"));
        }

        form.setHgap(4.0);
        form.setVgap(4.0);
        form.setAlignment(Pos.CENTER_LEFT);
        form.setPadding(new Insets(10));
        // Keeps the form from shrinking below its preferred size when the window is made smaller.
        form.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        VBox vBox1 = new VBox();
        vBox1.getChildren().addAll(form);
        VBox.setVgrow(vBox1, Priority.ALWAYS);

        root = new VBox();
        root.getChildren().addAll(vBox1, buttons);
        root.getStyleClass().add("SA_THEME");

        final Scene scene = new Scene(root);
        scene.getStylesheets().add(StyleSheets.getStylesheetUrl());
        stage.setScene(scene);
    }

    private void populateFields() {
        sltName.setText(signable.getName());
        sltDetails.setText(signable.getDetails());
        sltSigningTime.setText(DateFormats.DATE_TIME.format(signable.getSigningTime()));
        Date timestamp = signable.getTimestamp();
        // result may be null, in which case a null qualification is passed on.
        sltTimestamp.setText(SignatureFormatter.formatTimestamp(timestamp,
                result != null ? result.getTimestampQualification() : null));


        if (infoArea != null) {
            infoArea.setText(summary);
        }

        if (secondaryField != null) {
            secondaryField.setText(signable.getSecondaryInfo());
        }

        if (tertiaryField != null) {
            tertiaryField.setText(signable.getTertiaryInfo());
        }
    }

    private String getStatusText(int status) {
        return Messages.getString("PdfSignatureContainer.15");
    }


    @Override
    public void close() {
        stage.close();
    }
}
