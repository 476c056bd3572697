/*
 * Builds a JavaFX preview pane that stacks a content area, a busy spinner, page controls and a
 * notification strip. showFile first releases whatever was shown and then hands the new file to
 * the PreviewRenderer that this panel creates. showContent sends a loaded object to a media
 * player, to a paged image view or to a placeholder. showFile and releaseFile lock on the
 * PreviewPanel class, so loads and releases are serialized across every panel instance. applyFit
 * passes a fit mode to the controls, the content and the renderer, and re-renders the current page
 * when the renderer accepts the new size.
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
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.TextAlignment;
import javafx.stage.Screen;

import lv.synerix.signanywhere.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The content preview panel.
 *
 */
public class PreviewPanel extends BorderPane {
	private static final Logger log = LogManager.getLogger(PreviewPanel.class);
	/**
	 * Assigned from createContent inside this constructor, so a subclass override runs before that
	 * subclass's own constructor body.
	 */
	protected PreviewContent content;
	private MediaView mediaView;
	private StackPane placeholderPane;
	private StackPane clickHintPane;
	protected PreviewControls controls;
	private HBox notificationBox;
	public PreviewRenderer renderer;
	protected ProgressIndicator progressIndicator;

	public PreviewPanel() {
		// Created first because applyFit and buildLayout at the end of the constructor both use
		// content.
		content = this.createContent();
		content.getStyleClass().add("edge-to-edge"); //$NON-NLS-1$
		placeholderPane = new StackPane();
		ImageView iv = new ImageView(lv.synerix.signanywhere.resource.Resources.getImage("document_plain.png")); //$NON-NLS-1$
		placeholderPane.getChildren().add(iv);
		Label l = new Label(Messages.getString("PreviewPanel.1")); //$NON-NLS-1$
		l.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray;"); //$NON-NLS-1$
		placeholderPane.getChildren().add(l);
		clickHintPane = new StackPane();
		clickHintPane.setStyle("-fx-cursor: hand;"); //$NON-NLS-1$
		l = new Label(Messages.getString("PreviewPanel.2")); //$NON-NLS-1$
		l.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray; -fx-cursor: hand;"); //$NON-NLS-1$
		clickHintPane.getChildren().add(l);
		clickHintPane.setOnMouseClicked(new HintClickHandler(this));

		// The renderer must exist before the spinner binds to it, and the controls must exist
		// before applyFit calls setFit on them.
		renderer = new PreviewRenderer(this);
		controls = new PreviewControls(this);
		notificationBox = new HBox(4);
		notificationBox.getStyleClass().add("preview-panel-notification"); //$NON-NLS-1$
		notificationBox.setAlignment(Pos.CENTER);
		notificationBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		// Starts invisible. showImage raises the opacity to 1 and releaseFile sets it back to 0.
		notificationBox.setOpacity(0);
		l = new Label(Messages.getString("PreviewPanel.3")); //$NON-NLS-1$
		l.setWrapText(true);
		l.setTextAlignment(TextAlignment.CENTER);
		notificationBox.getChildren().addAll(l);
		this.progressIndicator = new ProgressIndicator();
		this.progressIndicator.setMinWidth(50d);
		this.progressIndicator.setMaxWidth(50d);
		this.progressIndicator.setMinHeight(50d);
		this.progressIndicator.setMaxHeight(50d);
		this.progressIndicator.setStyle("-fx-progress-color: gray;"); //$NON-NLS-1$
		// Once bound, the spinner follows the renderer's running state, and visibleProperty can no
		// longer be set directly.
		this.progressIndicator.visibleProperty().bind(this.renderer.runningProperty());
		
		// Runs before buildLayout. Subclasses may call applyFit again with another fit.
		this.applyFit(PreviewFit.FIT_WIDTH);
		this.buildLayout();
	}
	
	/**
	 * Overridable factory. It is called from the constructor, so an override must not rely on
	 * fields that its own class initializes.
	 */
	protected PreviewContent createContent() {
		return new PreviewContent(false, new Insets(4));
	}
	
	protected void buildLayout() {
		StackPane stack = new StackPane();
		// Insertion order sets the z-order: the content is at the back and the notification box is
		// on top.
		stack.getChildren().addAll(content, progressIndicator, controls, notificationBox);
		StackPane.setAlignment(controls, Pos.BOTTOM_CENTER);
		StackPane.setMargin(controls, new Insets(0, 0, 25, 0));
		StackPane.setAlignment(notificationBox, Pos.TOP_CENTER);
		StackPane.setMargin(notificationBox, new Insets(25));
		this.setCenter(stack);
		this.controls.setFloating(true);
		this.controls.setDocked(false);
		this.controls.getStyleClass().add("preview-panel-controls-floating"); //$NON-NLS-1$
	}
	
	/**
	 * Returns 0 until the controls have been laid out.
	 */
	public double getControlsWidth() {
		return controls.getWidth();
	}
	
	public void showFile(File file, String name, File pdfFile, int pageNumber) {
		log.debug("previewFile"); //$NON-NLS-1$
		// Releasing before loading frees the old media player and renderer state. Without it, the
		// previous file's node and player would linger.
		synchronized (PreviewPanel.class) {
			releaseFile();
			renderer.load(file, name, pdfFile, pageNumber);
		}
	}
	
	public void releaseFile() {
		log.debug("releaseFile"); //$NON-NLS-1$
		synchronized (PreviewPanel.class) {
			// Clears every visible trace of the previous file: the node, the player, the renderer
			// state, the paging controls and the notice.
			content.clear();
			disposeMediaPlayer();
			renderer.reset();
			controls.setPagingVisible(false);
			notificationBox.setOpacity(0);
		}
	}
	
	public void showPage(int index) {
		renderer.renderPage(index);
	}
	
	public void showPreviousPage() {
		// Passes the index minus one straight to renderPage. Any range limit is applied by the
		// renderer, not here.
		showPage(renderer.getPageIndex() - 1);
	}
	
	public void showNextPage() {
		showPage(renderer.getPageIndex() + 1);
	}
	
	/**
	 * null, and any object that is neither Media nor Image, falls back to the placeholder.
	 */
	protected void showContent(Object content) {
		if(content != null) {
			if(content instanceof Media) {
				showMedia((Media) content);
			} else if(content instanceof Image) {
				showImage((Image) content);
			} else {
				showPlaceholder();
			}
		} else {
			showPlaceholder();
		}
	}
	
	private synchronized void showMedia(Media media) {
		try {
			// The MediaView is created once and reused; only its player is replaced.
			if(mediaView == null) {
				mediaView = new MediaView();
			}
			// The old player is disposed before the new one is attached, so two players never hold
			// media at the same time.
			disposeMediaPlayer();
			MediaPlayer mediaPlayer = new MediaPlayer(media);
			mediaPlayer.setAutoPlay(true);
			mediaView.setMediaPlayer(mediaPlayer);
			content.setNode(mediaView);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void disposeMediaPlayer() {
		if(mediaView != null && mediaView.getMediaPlayer() != null) {
			mediaView.getMediaPlayer().dispose();
			mediaView.setMediaPlayer(null);
		}
	}
	
	private synchronized void showImage(Image image) {
		// The paging controls get the renderer's raw index and count, for example index 2 with
		// count 5.
		int index = renderer.getPageIndex();
		int pageCount = renderer.getPageCount();
		controls.setPage(index, pageCount);
		controls.setPagingVisible(true);
		notificationBox.setOpacity(1);

		content.setImage(image, true);
		content.refresh();
	}
	
	public synchronized void applyFit(PreviewFit fit) {
		controls.setFit(fit);
		content.setFit(fit);
		double availableWidth = 0;
		double availableHeight = 0;

		// FULL_SIZE leaves both sizes at 0. Any other fit offers the primary screen's visual
		// bounds, for example 1920x1040 on a 1920x1080 screen with a 40 px taskbar.
		if(fit != PreviewFit.FULL_SIZE) {
			Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
			availableWidth = bounds.getWidth();
			availableHeight = bounds.getHeight();
		}

		// When the renderer accepts the size and the index is not -1, the current page is
		// re-rendered. Otherwise the content only updates its existing node.
		boolean valid = renderer.setAvailableSize(availableWidth, availableHeight);
		if(valid) {
			int index = renderer.getPageIndex();
			if(index != -1) {
				renderer.renderPage(index);
			}
		} else {
			this.content.update();
		}
	}
	
	protected void showPlaceholder() {
		content.setNode(placeholderPane);
	}
	
	protected void showHint() {
		content.setNode(clickHintPane);
	}
	
}
