/*
 * Shows a small preview of the chosen signature image: a stack of an image pane capped at 150
 * pixels high with scrollbars off, plus a hidden overlay carrying a close icon. The three mouse
 * handlers share that overlay: entering shows it only when a file is set, leaving hides it, and
 * clicking it clears the file and calls onChanged, which subclasses override. setFile decides what
 * the image pane holds: the grey placeholder label for null, the decoded image, or the red error
 * label when loading throws or gives an empty image.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import lv.synerix.signanywhere.preview.ImagePreviewPane;
import lv.synerix.signanywhere.preview.PreviewFit;
import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignerImagePreviewPanel extends StackPane {
    private static final Logger logger = LogManager.getLogger(SignerImagePreviewPanel.class);

    private ImagePreviewPane imagePreview;
    private Label placeholderLabel;
    private Label errorLabel;
    /**
     * Package-private so PreviewMouseEnteredHandler can read it; null means no image is chosen.
     */
    File file = null;

    public SignerImagePreviewPanel() {

        this.imagePreview = new ImagePreviewPane(true);
        this.imagePreview.setFitMode(PreviewFit.FIT_SIZE);
        this.imagePreview.getStyleClass().add("edge-to-edge");
        this.imagePreview.setMaxHeight(150);
        this.imagePreview.setHbarPolicy(ScrollBarPolicy.NEVER);
        this.imagePreview.setVbarPolicy(ScrollBarPolicy.NEVER);
        BorderPane removePanel = new BorderPane();
        removePanel.getStyleClass().add("remove-layer");
        Label removeButton = new Label();
        
        removeButton.setGraphic(new ImageView(ImageResources.icon16("design_close.png")));
        removePanel.setTop(removeButton);
        BorderPane.setAlignment(removeButton, Pos.TOP_RIGHT);
        removePanel.setVisible(false);
        // The placeholder and error labels are built once and swapped into the image pane by
        // setFile rather than added here as children.
        this.placeholderLabel = createLabel(LocalizedStrings.getString("SignerImagePreviewPanel.0"));
        this.placeholderLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray;");
        BorderPane.setAlignment(this.placeholderLabel, Pos.TOP_LEFT);

        this.errorLabel = createLabel(LocalizedStrings.getString("SignerImagePreviewPanel.1"));
        this.errorLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: red;");
        BorderPane.setAlignment(this.errorLabel, Pos.TOP_LEFT);

        setAlignment(Pos.TOP_LEFT);
        // The overlay is added after the image pane, so the StackPane paints it on top.
        getChildren().addAll(new Node[]{this.imagePreview, removePanel});

        setOnMouseEntered(new PreviewMouseEnteredHandler(this, removePanel));
        setOnMouseExited(new PreviewMouseExitedHandler(this, removePanel));
        removePanel.setOnMouseClicked(new PreviewMouseClickedHandler(this, removePanel));
    }

    /**
     * Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the label never shrinks below
     * its preferred size while its width stays capped at 190.
     */
    private Label createLabel(String text) {
        Label label = new Label(text);
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        label.setMinHeight(Double.NEGATIVE_INFINITY);
        label.setMaxWidth(190);
        label.setMaxHeight(Double.POSITIVE_INFINITY);
        label.setAlignment(Pos.TOP_LEFT);
        
        return label;
    }

    public File getFile() {
        return this.file;
    }

    /**
     * Gives an empty string instead of null when no file is set; this is the form stored as the
     * image path preference.
     */
    public String getFilePath() {
        return file != null ? file.getAbsolutePath() : "";
    }

    /**
     * Clears both the field and the pane first, so nothing from the previous file survives. The
     * field is set before loading, so a file that fails to decode is still returned by getFile
     * while the error label shows. With background loading off, the Image loads synchronously and
     * its size is known at once; a failed decode reports width 0 and falls to the error label.
     */
    public synchronized void setFile(File f)
    {
        this.file = null;
        this.imagePreview.clear();
        try {
            if (f == null) {
                this.imagePreview.setPreviewNode(this.placeholderLabel);
            } else {
                this.file = f;
                Image image = new Image(f.toURI().toURL().toExternalForm(), 0.0D, 0.0D, true, false, false);
                if (image.getWidth() > 0.0D && image.getHeight() > 0.0D) {
                    this.imagePreview.showImage(image, false);
                } else {
                    this.imagePreview.setPreviewNode(this.errorLabel);
                }
            }
        } catch (Exception e) { 
            logger.error(e.getMessage(), e);
            this.imagePreview.setPreviewNode(this.errorLabel); 
        }
    }

    /**
     * No-op hook called by the remove-click handler after the file is cleared.
     */
    public void onChanged() {}
}
