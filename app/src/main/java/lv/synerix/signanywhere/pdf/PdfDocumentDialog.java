/*
 * Shows the metadata of a PDF document in a window-modal dialog and returns only after the dialog
 * is closed. show builds the dialog and calls initStage, which lets StageDialog prepare the
 * inherited stage first and only then sets its title, size and scene. createPropertiesTab fills a
 * FormGrid from the PdfDocInfo getters, and the close button's dismiss closes the stage, which
 * ends showAndWait.
 */
package lv.synerix.signanywhere.pdf;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signable.PdfDocInfo;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog with a single tab that lists the document properties of a PdfDocInfo.
 */
public class PdfDocumentDialog extends StageDialog {

    private static final Logger LOGGER = LogManager.getLogger(PdfDocumentDialog.class);

    private PdfDocInfo docInfo;
    private Button closeButton;


    /**
     * The constructor only stores the document info; nothing is built until initStage runs.
     */
    PdfDocumentDialog(PdfDocInfo docInfo) {
        this.docInfo = docInfo;
    }

    /**
     * initStage() ends in showAndWait, so this returns only after the dialog is closed.
     */
    public static void show(final Stage owner, PdfDocInfo sdoc) {
        final PdfDocumentDialog dlg = new PdfDocumentDialog(sdoc);
        dlg.initStage(owner, Modality.WINDOW_MODAL);
        // show blocks navigation till dialog close ...
    }

    @Override
    protected void initStage(final Stage owner, Modality modality) {
        // Unlike PdfSignatureDialog, this initStage() builds and shows the dialog in one step.
        super.initStage(owner, modality);
        // The title and the fixed 550 by 450 size are set on the stage only after super.initStage,
        // which is when it is available here.
        stage.setTitle(LocalizedStrings.getString("PdfPropertiesContainer.0"));
        stage.setWidth(550);
        stage.setHeight(450);
        TabPane tabPane = new TabPane();
        // With closing disabled, the properties tab cannot be removed.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Vgrow lets the tab pane take all extra height, so the button row stays at the bottom
        // when the window is resized.
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        tabPane.getTabs().add(createPropertiesTab(docInfo));
        closeButton = new Button(LocalizedStrings.getString("close"));
        closeButton.setMinWidth(80);
        // As the cancel button it also fires on the Escape key, so Escape closes the dialog
        // through dismiss.
        closeButton.setCancelButton(true);
        closeButton.setOnAction(event -> dismiss());

        HBox buttons = new HBox();
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.getStyleClass().add("button-pane");
        buttons.setPadding(new Insets(10));
        buttons.getChildren().add(closeButton);

        VBox vBox = new VBox();
        vBox.getChildren().addAll(tabPane, buttons);
        // The SA_THEME style class together with the app stylesheet below gives the dialog the
        // app's theme.
        vBox.getStyleClass().add("SA_THEME");

        final Scene scene = new Scene(vBox);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
        stage.showAndWait();
    }


    private Tab createPropertiesTab(PdfDocInfo sdoc) {
        Tab propertiesTab = new Tab();
        propertiesTab.setText(LocalizedStrings.getString("PdfPropertiesContainer.3"));
        FormGrid form = new FormGrid();
        form.setPadding(new Insets(10));
        // Fields appear in the order they are added, with a separator before keywords and page
        // count; their values are set afterwards and in any order.
        TextField propCreator = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.4"));
        TextField propProducer = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.5"));
        TextField propAuthor = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.6"));
        TextField propTitle = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.7"));
        TextArea propSubject = form.addTextArea(LocalizedStrings.getString("PdfPropertiesContainer.8"), false);
        TextField propCreationDate = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.9"));
        TextField propModifiedDate = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.10"));
        form.addSeparator();
        TextField propKeywords = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.11"));
        TextField propPageCount = form.addTextField(LocalizedStrings.getString("PdfPropertiesContainer.12"));
        propCreator.setText(sdoc.getCreator());
        propProducer.setText(sdoc.getProducer());
        propAuthor.setText(sdoc.getAuthor());
        propTitle.setText(sdoc.getTitle());
        propSubject.setText(sdoc.getSubject());
        Date dt;
        dt = sdoc.getCreationDate();
        // A null date leaves its field empty, while the page count is always shown, as the decimal
        // string of getPageCount.
        if (dt != null) {
            propCreationDate.setText(DateFormats.DATE_TIME.format(dt));
        }
        dt = sdoc.getModificationDate();
        if (dt != null) {
            propModifiedDate.setText(DateFormats.DATE_TIME.format(dt));
        }
        propKeywords.setText(sdoc.getKeywords());
        propPageCount.setText(String.valueOf(sdoc.getPageCount()));

        propertiesTab.setContent(form);

        return propertiesTab;
    }

    @Override
    public void dismiss() {
        // Closing the stage ends showAndWait in initStage, so show returns to its caller.
        stage.close();
    }
}
