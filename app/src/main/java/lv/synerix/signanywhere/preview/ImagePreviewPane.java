/*
 * Scroll pane that shows either a preview node or an image inside a padded BorderPane, scaling the
 * image to the viewport by the current PreviewFit mode. Each change of viewport bounds, and each
 * image shown, runs fitImage. It computes the display size, sets it as the ImageView's fit size,
 * reports it to onSizeFitted and sizes the content pane. The last fitted size is kept so FIT_NONE
 * can restore it on later refits, and clear() forgets it. With sizeToContent the content pane
 * takes the image or node size plus padding instead of the viewport size.
 */
package lv.synerix.signanywhere.preview;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The javaFx scrollpane which display images
 *
 */
public class ImagePreviewPane extends ScrollPane {
    private static final Logger log = LogManager.getLogger(ImagePreviewPane.class);
    protected BorderPane contentPane;
    private ImageView imageView;
    private PreviewFit fitMode = PreviewFit.FIT_WIDTH;
    /**
     * -1 means nothing fitted yet; it is set only when both fitted dimensions are positive.
     */
    private double lastImageWidth = -1;
    private double lastImageHeight = -1;
    private boolean sizeToContent = false;

    private boolean debug = false;

    public ImagePreviewPane(boolean sizeToContent) {
        this(sizeToContent, Insets.EMPTY);
    }

    public ImagePreviewPane(boolean sizeToContent, Insets padding) {
        super();
        this.sizeToContent = sizeToContent;
        setVbarPolicy(ScrollBarPolicy.ALWAYS);
        setHbarPolicy(ScrollBarPolicy.ALWAYS);
        contentPane = new BorderPane();
        contentPane.setPadding(padding);
        setContent(contentPane);
        this.imageView = new ImageView();
        // Uses the faster filtering when scaled, and keeps the aspect ratio so the image fits
        // inside the fit width and height box.
        imageView.setSmooth(false);
        imageView.setPreserveRatio(true);
        // Refits whenever the visible area changes size or position.
        this.viewportBoundsProperty().addListener((options, oldValue, newValue) -> fitToViewport());
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return the fit mode
     * @see PreviewFit
     */
    public PreviewFit getFitMode() {
        return fitMode;
    }

    /**
     * @param fitMode
     * @see PreviewFit
     */
    public void setFitMode(PreviewFit fitMode) {
        // Only stores the mode; the image is rescaled on the next fit, such as the next viewport
        // change or showImage call.
        if (this.fitMode != fitMode) {
            this.fitMode = fitMode;
        }
    }

    public void clear() {
        contentPane.setCenter(null);
        imageView.setImage(null);
        // Forgetting the last size makes FIT_NONE start again from the image's own size.
        this.lastImageWidth = -1;
        this.lastImageHeight = -1;
    }

    public void setPreviewNode(Node node) {
        contentPane.setCenter(node);
        if (node instanceof Region) {
            if (sizeToContent) {
                Region region = (Region) node;
                Insets padding = contentPane.getPadding();
                double xInset = padding.getLeft() + padding.getRight();
                double yInset = padding.getTop() + padding.getBottom();
                // A Region's current width and height plus padding become the content pane's
                // preferred size; other nodes leave it unchanged.
                double width = region.getWidth() + xInset;
                double height = region.getHeight() + yInset;
                contentPane.setPrefSize(width, height);
            }
        }
    }

    public void showImage(Image image, boolean withFade) {
        imageView.setImage(image);
        showImageView(imageView);
        // The fade starts after the fit, so the image rises from opacity 0 to 1 over 500 ms at its
        // final size.
        if (withFade) {
            FadeTransition ft = new FadeTransition(Duration.millis(500), imageView);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
        }
    }

    protected void showImageView(ImageView imageView) {
        this.contentPane.setCenter(imageView);
        fitToViewport();
    }

    protected void fitToViewport() {
        fitImage(getViewportBounds(), true);
    }

    private synchronized void fitImage(Bounds viewport, boolean relayout) {
        Image image = imageView.getImage();
        double iw = image != null ? image.getWidth() : 0;
        double ih = image != null ? image.getHeight() : 0;
        if (debug) {
            log.debug("fitImageView: image0=" + iw + " x " + ih);
        }
        // With the default max size of USE_COMPUTED_SIZE (-1), the viewport size wins here.
        double vw = Math.max(viewport.getWidth(), this.getMaxWidth());
        double vh = Math.max(viewport.getHeight(), this.getMaxHeight());
        if (debug) {
            log.debug("fitImageView: view0=" + vw + " x " + vh);
        }
        Insets padding = contentPane.getPadding();
        double lr = padding.getLeft() + padding.getRight();
        double tb = padding.getTop() + padding.getBottom();
        vw = Math.max(vw - lr, 0);
        vh = Math.max(vh - tb, 0);
        if (debug) {
            log.debug("fitImageView: view1=" + vw + " x " + vh);
        }
        // Factors that make the width, or the height, fill the padded view; 0 without an image.
        // For example, a 2000x1000 image in an 800x600 view gives 0.4 and 0.6.
        double scaleMinX = iw > 0 ? (vw / iw) : 0;
        double scaleMinY = ih > 0 ? (vh / ih) : 0;
        if (debug) {
            log.debug("fitImageView: scale=" + scaleMinX + " x " + scaleMinY);
        }
        if (fitMode == PreviewFit.FIT_NONE) {
            // Scaling by lastImageWidth/iw sets the width to the last fitted width and keeps the
            // height in ratio: a last width of 800 turns a 1600x1200 image into 800x600.
            if (this.lastImageWidth != -1) {
                // restore last size
                double scale = this.lastImageWidth / iw;
                iw *= scale;
                ih *= scale;
            } else {
                // use initial size when it fits, but no more
                if (iw > vw) {
                    // Shrinks the width to exactly the view width.
                    iw *= scaleMinX;
                    ih *= scaleMinX;
                }
            }
        } else if (fitMode == PreviewFit.FIT_SIZE) {
            // shrink to fit only when larger than the view
            if (iw > vw || ih > vh) {
                // The smaller factor wins so both sides fit: 0.4 against 0.6 turns 2000x1000 into
                // 800x400. Images already inside the view keep their own size.
                if (scaleMinX > scaleMinY) {
                    iw *= scaleMinY;
                    ih *= scaleMinY;
                } else {
                    iw *= scaleMinX;
                    ih *= scaleMinX;
                }
            }
        } else if (fitMode == PreviewFit.FIT_WIDTH) {
            // Always matches the view width, enlarging small images too: a 400x300 image in an 800
            // wide view becomes 800x600.
            iw *= scaleMinX;
            ih *= scaleMinX;
        }
        imageView.setFitWidth(iw);
        imageView.setFitHeight(ih);
        if (debug) {
            log.debug("fitImageView: image1=" + iw + " x " + ih);
        }
        onSizeFitted(iw, ih);
        // Without a fitted image, or without sizeToContent, the content pane is sized to the
        // viewport.
        Bounds prefSize = viewport;
        if (iw > 0 && ih > 0) {
            this.lastImageWidth = iw;
            this.lastImageHeight = ih;
            if (sizeToContent) {
                prefSize = new BoundingBox(0, 0, iw + lr, ih + tb);
            }
        }
        contentPane.setPrefSize(prefSize.getWidth(), prefSize.getHeight());
        if (relayout) {
            // The layout request is deferred to a later run on the FX thread instead of being made
            // inside this call, which can run from the viewport listener.
            Platform.runLater(() -> requestLayout());
        }
    }

    protected void onSizeFitted(double imageWidth, double imageHeight) {
        // sublasses can override this
    }

    /**
     * Moves both scroll bars to their minimum, showing the top-left corner.
     */
    protected void resetScroll() {
        setHvalue(getHmin());
        setVvalue(getVmin());
    }

}
