/*
 * A preview area that shows a rendered page image or plays media for a file, with navigation
 * controls, a loading spinner, a placeholder and a click hint. PreviewService does the loading:
 * previewFile releases the old preview before starting a new one, and page moves go through
 * goToPage. showContent displays a result, choosing the view by content type. Subclasses customise
 * the panel through createViewport, buildLayout, showContent and showPlaceholder, and the first
 * two run during construction. The panel owns any media player and disposes it on release or
 * replacement.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreviewPanel extends BorderPane {

    private static final Logger log = LogManager.getLogger(PreviewPanel.class);
    
    /**
     * Created in a field initializer through an overridable factory. A subclass's createViewport
     * therefore runs before that subclass's constructor body and field initializers, and may only
     * store the panel reference.
     */
    protected ImagePreviewPane viewport = createViewport();
    private MediaView mediaView;
    private StackPane placeholder;
    private StackPane clickHint;
    
    protected PreviewControls controls;
    private HBox notification;
    
    public PreviewService loader;
    
    protected ProgressIndicator progress;
    
    public PreviewPanel() {

        super();

        viewport.getStyleClass().add("edge-to-edge");
        
        // The placeholder stands in for content that is neither image nor media. The click hint,
        // shown through showHint, starts loading when clicked.
        placeholder = new StackPane();
        placeholder.getChildren().add(new ImageView(ImageResources.icon512("document_plain.png")));
        Label clickLabel = new Label(LocalizedStrings.getString("PreviewPanel.1"));
        clickLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray;");
        placeholder.getChildren().add(clickLabel);
        
        clickHint = new StackPane();
        clickHint.setStyle("-fx-cursor: hand;");
        clickLabel = new Label(LocalizedStrings.getString("PreviewPanel.2"));
        clickLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray; -fx-cursor: hand;");
        clickHint.getChildren().add(clickLabel);
        clickHint.setOnMouseClicked(new HintClickHandler(this));

        // The loader must exist before the controls and before the spinner binding below; the
        // spinner is visible exactly while the loader runs.
        loader = new PreviewService(this);
        
        controls = new PreviewControls(this);
        
        notification = new HBox(4);
        notification.getStyleClass().add("preview-panel-notification");
        notification.setAlignment(Pos.CENTER);
        notification.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        // The notification stays transparent until showImage makes it opaque, and releaseFile
        // hides it again.
        notification.setOpacity(0.0);
        Label infoLabel = new Label(LocalizedStrings.getString("PreviewPanel.3"));
        infoLabel.setWrapText(true);
        infoLabel.setTextAlignment(TextAlignment.CENTER);
        notification.getChildren().addAll(infoLabel);
        
        progress = new ProgressIndicator();
        progress.setMinSize(50, 50);
        progress.setMaxSize(50, 50);
        progress.setStyle("-fx-progress-color: gray;");
        progress.visibleProperty().bind(loader.runningProperty());
        
        // setFit runs before buildLayout, so it only updates the toggle selection, the viewport
        // mode and the loader's view size. An overridden buildLayout also runs here, before the
        // subclass's own initializers.
        setFit(PreviewFit.FIT_WIDTH);
        buildLayout();
        
    }
    
    protected ImagePreviewPane createViewport() {
        return new ImagePreviewPane(false, new Insets(4));
    }
    
    /**
     * Default layout: the controls float near the bottom of the viewport, and the notification
     * sits near the top.
     */
    protected void buildLayout() {
        
        StackPane content = new StackPane();
        content.getChildren().addAll(viewport, progress, controls, notification);
        
        StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
        StackPane.setMargin(controls, new Insets(0, 0, 25, 0));
        StackPane.setAlignment(notification, Pos.TOP_CENTER);
        StackPane.setMargin(notification, new Insets(25));
        
        setCenter(content);
        
        controls.addControls(true);
        controls.setPinned(false);
        controls.getStyleClass().add(PreviewControls.FLOATING_STYLE);
        
    }
    
    public double controlsWidth() {
        return controls.getWidth();
    }
    
    /**
     * Locking on the class makes release and start one step relative to any other panel's
     * previewFile or releaseFile. pageNumber is a zero-based page index.
     */
    public void previewFile(File file, String caption, File original, int pageNumber) {
        log.debug("previewFile");
        synchronized ( PreviewPanel.class ) {
            releaseFile();
            loader.startFilePreview(file, caption, original, pageNumber);
        }
    }

    /**
     * The media player is stopped before the viewport is cleared, and the controls are deactivated
     * so they disable and hide.
     */
    public void releaseFile() {
        log.debug("releaseFile");
        synchronized ( PreviewPanel.class ) {
            disposeMediaPlayer();
            viewport.clear();
            loader.resetPreview();
            controls.setActive(false);
            notification.setOpacity(0);
        }
    }

    public void goToPage(int pageNumber) {
        loader.startPagePreview(pageNumber);
    }
    
    /**
     * No bounds check is made here. At the first and last page, PreviewControls.setPage has
     * already disabled the matching button.
     */
    public void previousPage() {
        goToPage(loader.getCurrentPage() - 1);
    }
    
    public void nextPage() {
        goToPage(loader.getCurrentPage() + 1);
    }
    
    /**
     * Media goes to the player, an Image goes to the viewport, and anything else, including null,
     * shows the placeholder.
     */
    protected void showContent(Object content) {
        if ( content != null ) {
            if ( content instanceof Media ) {
                showMedia((Media)content);
            } else if ( content instanceof Image ) {
                showImage( (Image)content );
            } else {
                showPlaceholder();
            }
        } else {
            showPlaceholder();
        }
    }
    
    /**
     * A single MediaView is reused. Its previous player is disposed before the new one is attached
     * and started automatically. Failures are logged, and whatever the viewport showed remains.
     */
    private synchronized void showMedia(Media media) {

        try {
            
            if ( mediaView == null ) mediaView = new MediaView();
            disposeMediaPlayer();
            
            MediaPlayer mediaPlayer = new MediaPlayer(media);
            mediaPlayer.setAutoPlay(true);
            
            mediaView.setMediaPlayer(mediaPlayer);
            viewport.setPreviewNode(mediaView);
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
    }
    
    private void disposeMediaPlayer() {
        if ( mediaView == null ) return;
        MediaPlayer old = mediaView.getMediaPlayer();
        if ( old != null ) {
            // Detaching before stop and dispose leaves the view without a player that is being
            // torn down.
            mediaView.setMediaPlayer(null);
            old.stop();
            old.dispose();
        }
    }
    
    private synchronized void showImage(Image image) {

        // The controls take the page from the loader so that they match the image being shown.
        int pageNumber = loader.getCurrentPage();
        int pageCount = loader.getPageCount();
        controls.setPage(pageNumber, pageCount);
        controls.setActive(true);
        notification.setOpacity(1);
        
        viewport.showImage(image, true);
        viewport.resetScroll();
        
    }

    /**
     * FULL_SIZE passes a 0 by 0 view size, and the other modes pass the primary screen's visual
     * bounds. If the loader reports a changed size and a page is current (-1 means none), that
     * page is rendered again. Otherwise, the existing image is only refitted.
     */
    public synchronized void setFit(PreviewFit fit) {
        controls.selectFit(fit);
        viewport.setFitMode(fit);
        
        double w = 0, h = 0;
        if ( fit != PreviewFit.FULL_SIZE ) {
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            w = screen.getWidth();
            h = screen.getHeight();
        }
        if ( loader.updateViewSize(w, h) ) {
            int currentPage = loader.getCurrentPage();
            if ( currentPage != -1 ) loader.startPagePreview(currentPage);
        } else {
            viewport.fitToViewport();
        }
    }
    
    protected void showPlaceholder() {
        viewport.setPreviewNode(placeholder);
    }
    
    protected void showHint() {
        viewport.setPreviewNode(clickHint);
    }

}
