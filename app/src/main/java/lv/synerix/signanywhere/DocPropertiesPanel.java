/*
 * Shows the title, icon, path and size of the open document, with an info button in the header
 * that asks the sign panel to show document properties. The constructor lays out the header, an
 * icon row and a two-field form. updateProperties fills them, and handle routes the button's
 * action to handleAction.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.util.FileUtils;

/**
 * Selected file details.
 *
 */
class DocPropertiesPanel extends VBox implements EventHandler<ActionEvent> {

    private SignPanel context;
    private HeaderBox titleLabel;
    private TextField pathField;
    private TextField sizeField;
    private Button propertiesButton;
    private HBox imageBox;
    private ImageView thumbnail;

    public DocPropertiesPanel(SignPanel context) {
        this.context = context;
        setId("SA_DocProperties");

        titleLabel = new HeaderBox("title-label-bold");
        propertiesButton = titleLabel.createInfoButton();
        propertiesButton.setOnAction(this);
        getChildren().add(titleLabel);

        imageBox = new HBox();
        imageBox.setPadding(new Insets(10, 10, 0, 10));
        thumbnail = new ImageView();
        imageBox.getChildren().add(thumbnail);
        getChildren().add(imageBox);

        FormGrid grid = new FormGrid();
        pathField = grid.addInput(LocalizedStrings.getString("DocPropertiesPanel.1"));
        sizeField = grid.addInput(LocalizedStrings.getString("DocPropertiesPanel.2"));
        getChildren().add(grid);
    }

    /**
     * With no document, placeholder title and path strings and an empty size are shown, and the
     * info button is disabled. With a document but no source file, a different placeholder path
     * and an empty size are shown.
     */
    public void updateProperties(SignableDoc signableFile, File sourceFile) {
        String title = LocalizedStrings.getString("DocPropertiesPanel.3");
        String path = LocalizedStrings.getString("DocPropertiesPanel.4");
        String size = "";
        String iconName = null;
        if (signableFile != null) {
            title = signableFile.getDescription();
            path = sourceFile == null ? LocalizedStrings.getString("DocPropertiesPanel.7") : sourceFile.getAbsolutePath();
            // The size comes from File.length, which returns 0 for a file that does not exist.
            size = sourceFile == null ? "" : FileUtils.formatSize(sourceFile.length());
            iconName = signableFile.getIconName();
        }
        titleLabel.setTitle(title);
        pathField.setText(path);
        // Moves the caret to the end, so a long path shows its file name rather than its
        // beginning.
        pathField.end();
        sizeField.setText(size);
        propertiesButton.setDisable(signableFile == null);

        thumbnail.setImage(iconName != null ? ImageResources.icon32(iconName) : null);
        // Only visibility changes, so the hidden icon row still takes its layout space.
        imageBox.setVisible(iconName != null);
    }

    public void handleAction(ActionEvent event) {
        // Action events from any other source are ignored.
        if (event.getSource() == propertiesButton) {
            context.showDocumentProperties();
        }
    }

    @Override
    public void handle(ActionEvent t) {
        // The cast changes nothing; all handling happens in handleAction.
        handleAction((ActionEvent) t);
    }
}
