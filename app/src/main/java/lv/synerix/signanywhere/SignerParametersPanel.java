/*
 * Builds the signing-options form, whose rows depend on the document type. File-based documents in
 * the pro edition get a timestamp option, Edoc2SignableDoc gets place and roles, EdocSignableDoc
 * gets an info note, and PDFs get reason, location, a visible-signature switch, an image and a
 * position thumbnail. Controls are created once in the constructor; updateFor rebuilds the grid
 * around them and then reloads saved preferences. A PlacementRequest template holds the chosen
 * visual signature and image. setTemplate rebuilds it and refreshes the thumbnail, and it is
 * handed to the position listener and to the SignOptions built by collectParameters.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signable.PlacementResult;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.dialog.FilteredTextField;
import lv.synerix.signanywhere.pdf.PositionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignerParametersPanel extends VBox implements EventHandler<ActionEvent> {

    private static final Logger logger = LogManager.getLogger(SignerParametersPanel.class); 

    private Stage stage;
    private PositionListener positionListener;
    private TextField reasonField;
    private TextField locationField;
    private TextField placeField;
    private TextField rolesField;
    private CheckBox timestampCheckBox;
    private CheckBox visibleSignatureCheckBox;
    private Button chooseImageButton;
    private Button previewButton;
    private SignerImagePreviewPanel imagePreview;
    private SignerVisualPositionPreviewPanel visualPositionPreview;
    /**
     * Null until setTemplate runs through restoreSavedValues or setPdfVisualSignature;
     * updateImageFile and the PDF part of collectParameters read it and so need that to have
     * happened.
     */
    private PlacementRequest signatureTemplate;
    
    /**
     * Controls are created once and reused by every buildLayout, so typed text and selections
     * survive a relayout; this panel is the action handler for the checkbox and both buttons.
     */
    protected SignerParametersPanel(Stage stage, PositionListener positionListener) {
        this.stage = stage;
        this.positionListener = positionListener;

        timestampCheckBox = new CheckBox(LocalizedStrings.getString("SignerParametersContainer.2"));
        placeField = new FilteredTextField();
        rolesField = new FilteredTextField();
        reasonField = new FilteredTextField();
        locationField = new FilteredTextField();
        visibleSignatureCheckBox = new CheckBox(LocalizedStrings.getString("SignerParametersContainer.4"));
        visibleSignatureCheckBox.setOnAction(this);

        // The refresh subclass makes removing the image through the overlay call updateImageFile.
        imagePreview = new SignerImageRefreshPanel(this);
        chooseImageButton = new Button(LocalizedStrings.getString("SignerParametersContainer.12"));
        chooseImageButton.setOnAction(this);

        visualPositionPreview = new SignerVisualPositionPreviewPanel();
        previewButton = new Button(LocalizedStrings.getString("SignerParametersContainer.17"));
        previewButton.setOnAction(this);
    }

    /**
     * Dispatches on the identity of the event source. A cancelled image dialog returns null and
     * changes nothing; a chosen file is shown and then copied into the template.
     */
    @Override
    public void handle(ActionEvent event) {
        Object source = event.getSource();
        if (source == chooseImageButton) {
            File file = FileDialogs.chooseImageFile(this.stage);
            if (file != null) {
                imagePreview.setFile(file);
                updateImageFile();
            }
        } else if (source == previewButton) {
            this.positionListener.placementChosen(this.signatureTemplate);
        } else if (source == visibleSignatureCheckBox) {
            updateDisabledState();
        }
    }

    /**
     * The layout must come first: restoreSavedValues calls setTemplate, which draws the thumbnail
     * inside the freshly built grid.
     */
    public void updateFor(SignableDoc signable, boolean compact) {
        buildLayout(signable, compact);
        restoreSavedValues(signable);
    }

    void onSignableChanged(SignableDoc signable) {}

    /**
     * Compact mode drops padding and uses inline labels. The spacing argument for section headers
     * starts equal to compact and becomes true only after the timestamp section; the e-document
     * section does not change it. A null signable yields an empty grid.
     */
    private void buildLayout(SignableDoc signable, boolean compact) {
        FormGrid container = new FormGrid();
        container.setPadding(new Insets(compact ? 0 : 10));
        boolean sectionPendingSpacing = compact;
        container.setInlineLabels(compact);
        
        if (signable != null && signable.isFileBased() && AppPreferences.isProEdition()) {
            container.addSectionHeader(LocalizedStrings.getString("SignerParametersContainer.1"), sectionPendingSpacing);
            container.addFullRow(this.timestampCheckBox);
            sectionPendingSpacing = true;
        }

        if (signable instanceof EdocSignableDoc || signable instanceof Edoc2SignableDoc) {
            container.addSectionHeader(LocalizedStrings.getString("SignerParametersContainer.16"), sectionPendingSpacing);
            
            if (signable instanceof EdocSignableDoc) {
                Label tspInfoLabel = new Label(LocalizedStrings.getString("SignerParametersContainer.18"));
                tspInfoLabel.setMaxWidth(190);
                tspInfoLabel.setWrapText(true);
                container.addFullRow(tspInfoLabel);
            }
            
            if (signable instanceof Edoc2SignableDoc) {
                container.addLabeledRow(LocalizedStrings.getString("SignerParametersContainer.14"), this.placeField);
                container.addLabeledRow(LocalizedStrings.getString("SignerParametersContainer.15"), this.rolesField);
            }
        }
        
        if (signable instanceof PdfSignableDocument) {
            container.addSectionHeader(LocalizedStrings.getString("SignerParametersContainer.3"), sectionPendingSpacing);
            container.addLabeledRow(LocalizedStrings.getString("SignerParametersContainer.9"), this.locationField);
            container.addLabeledRow(LocalizedStrings.getString("SignerParametersContainer.8"), this.reasonField);
            container.addSeparator();
            container.addFullRow(this.visibleSignatureCheckBox);
            HBox appearancePanel = new HBox(4);
            appearancePanel.setAlignment(Pos.CENTER_LEFT);
            Label appearanceLabel = new Label(LocalizedStrings.getString("SignerParametersContainer.13"));
            appearanceLabel.setMinWidth(Double.NEGATIVE_INFINITY);
            appearancePanel.getChildren().add(appearanceLabel);
            appearancePanel.getChildren().add(this.chooseImageButton);

            VBox positionPanel = new VBox(4);
            positionPanel.getChildren().add(this.visualPositionPreview);
            positionPanel.getChildren().add(this.previewButton);
            String positionLabelString = LocalizedStrings.getString("SignerParametersContainer.7");

            // Compact places the image and the position side by side in a three-column grid
            // divided by a vertical separator; otherwise they stack, with the position under its
            // own header.
            if (compact) {
                GridPane imageAndPositionPanel = new GridPane();
                imageAndPositionPanel.setVgap(4.0);
                imageAndPositionPanel.setHgap(10.0);
                imageAndPositionPanel.add(appearancePanel, 0, 0);
                imageAndPositionPanel.add(this.imagePreview, 0, 1);
                Separator separator = new Separator();
                separator.setOrientation(Orientation.VERTICAL);
                // Column 1, spanning one column and both rows, so the separator runs beside the
                // label row and the content row.
                imageAndPositionPanel.add(separator, 1, 0, 1, 2);
                Label positionLabel = new Label(positionLabelString);
                positionLabel.setMinWidth(Double.NEGATIVE_INFINITY);
                imageAndPositionPanel.add(positionLabel, 2, 0);
                imageAndPositionPanel.add(positionPanel, 2, 1);
                container.addFullRow(imageAndPositionPanel);
            } else {
                container.addFullRow(appearancePanel);
                container.addFullRow(this.imagePreview);
                container.addSectionHeader(positionLabelString, true);
                container.addFullRow(positionPanel);
            }
        }

        // JavaFX moves each reused control out of the old grid as it is added to the new one, and
        // setAll then drops the old grid.
        this.getChildren().setAll(container);
        VBox.setVgrow(container, Priority.ALWAYS);
    }

    /**
     * Everything tied to the visible signature is disabled while the checkbox is unchecked;
     * restoreSavedValues also calls this so the initial state matches the saved flag.
     */
    private void updateDisabledState() {
        boolean disabled = !this.visibleSignatureCheckBox.isSelected();
        this.imagePreview.setDisable(disabled);
        this.chooseImageButton.setDisable(disabled);
        this.visualPositionPreview.setDisable(disabled);
        this.previewButton.setDisable(disabled);
    }

    /**
     * Only replaces the template's image; the placement and thumbnail are not recomputed.
     */
    final void updateImageFile() {
        this.signatureTemplate.imageFile = this.imagePreview.getFile();
    }

    /**
     * The image is restored before setTemplate so the new template picks up that file; passing
     * null makes setTemplate build the signature from saved preferences.
     */
    private void restoreSavedValues(SignableDoc signable) {
        this.timestampCheckBox.setSelected(AppPreferences.isSignatureTimestamp());

        if (signable instanceof Edoc2SignableDoc) {
            this.placeField.setText(AppPreferences.getEdocSignaturePlace());
            this.rolesField.setText(AppPreferences.getEdocSignatureRoles());
        }
        
        if (signable instanceof PdfSignableDocument) {
            this.visibleSignatureCheckBox.setSelected(AppPreferences.isPdfSignatureVisible());
            this.reasonField.setText(AppPreferences.getPdfSignatureReason());
            this.locationField.setText(AppPreferences.getPdfSignatureLocation());
            this.imagePreview.setFile(AppPreferences.getPdfSignatureImageFile());
            setTemplate(signable, (PlacementRequest) null);
            updateDisabledState();
        }
    }

    /**
     * A given signature becomes a template with forcePosition set; null falls back to the
     * preference-based default.
     */
    public void setPdfVisualSignature(SignableDoc signable, PdfVisualSignature signature)
    {
        if (signature != null) {
            PlacementRequest template = new PlacementRequest();
            template.forcePosition = true;
            template.signature = signature;
            setTemplate(signable, template);
        } else {
            setTemplate(signable, (PlacementRequest) null);
        }
    }

    /**
     * Whatever template is used, its imageFile is overwritten with the preview's current file, so
     * the preview takes precedence over anything the caller set.
     */
    private void setTemplate(SignableDoc signable, PlacementRequest signatureTemplate) {
        if (signatureTemplate == null) {
            signatureTemplate = new PlacementRequest();
            signatureTemplate.signature = AppPreferences.buildPdfVisualSignature();
        }
        signatureTemplate.imageFile = this.imagePreview.getFile();
        this.signatureTemplate = signatureTemplate;
        logger.debug("setPdfVisualSignatureTemplate: " + signatureTemplate);
        updatePositionPreview(signable);
    }

    /**
     * Only PDFs are placed; a placement exception is logged and leaves result null, which clears
     * the thumbnail.
     */
    private void updatePositionPreview(SignableDoc signable) {
        if (signable instanceof PdfSignableDocument) {
            PlacementResult result = null;
            try {
                PdfSignableDocument pdfDocument = (PdfSignableDocument)signable;
                result = pdfDocument.placeSignature(this.signatureTemplate);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            this.visualPositionPreview.showPosition(result);
        }
    }

    /**
     * isAssignableFrom is true when cls is that class or a supertype of it, so Object.class fills
     * both the e-document and the PDF sections. Preferences are written only when saving is
     * enabled, and are then flushed without raising errors.
     */
    public SignOptions collectParameters(Class<?> cls) {
        SignOptions options = new SignOptions();
        options.setTimestamped(timestampCheckBox.isSelected());

        if (cls.isAssignableFrom(Edoc2SignableDoc.class)) {
            options.setLocation(this.placeField.getText());
            options.setRoles(this.rolesField.getText());

            if (AppPreferences.isSignaturePreferencesSave()) {
                AppPreferences.setEdocSignaturePlace(this.placeField.getText());
                AppPreferences.setEdocSignatureRoles(this.rolesField.getText());
                AppPreferences.flushPreferencesQuietly();
            }
        }

        if (cls.isAssignableFrom(PdfSignableDocument.class)) {
            options.setPlacement(this.signatureTemplate);
            options.setVisible(this.visibleSignatureCheckBox.isSelected());
            options.setPdfReason(this.reasonField.getText());
            options.setPdfLocation(this.locationField.getText());

            if (AppPreferences.isSignaturePreferencesSave()) {
                AppPreferences.setPdfSignatureVisible(this.visibleSignatureCheckBox.isSelected());
                // Saves the position from the template's signature, so the template must already
                // be set.
                PdfVisualSignature signature = this.signatureTemplate.signature;
                AppPreferences.setPdfSignatureVisiblePage(signature.getPageNumber());
                AppPreferences.setPdfSignatureVisibleX(signature.getX());
                AppPreferences.setPdfSignatureVisibleY(signature.getY());
                AppPreferences.setPdfSignatureVisibleW(signature.getWidth());
                AppPreferences.setPdfSignatureVisibleH(signature.getHeight());
                AppPreferences.setPdfSignatureReason(this.reasonField.getText());
                AppPreferences.setPdfSignatureLocation(this.locationField.getText());
                AppPreferences.setPdfSignatureImagePath(this.imagePreview.getFilePath());
                AppPreferences.flushPreferencesQuietly();
            }
        }

        return options;
    }
}
