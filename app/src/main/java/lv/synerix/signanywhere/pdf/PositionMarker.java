/*
 * Shows a movable, resizable box on a page: a semi-transparent rectangle with an optional faint
 * image drawn over it. The setters move and size the frame and the image together, so the two
 * always cover the same box. setBounds and resizeWithinBounds clamp a requested position and size
 * to the area from 0 up to the given limits. resizeWithinBounds also keeps the size at or above
 * the stored minimum and keeps the opposite edge fixed while a left or top edge is dragged.
 * rescale scales the box, the image and the minimum size by one factor when the zoom changes.
 */
package lv.synerix.signanywhere.pdf;

import java.io.File;
import java.io.FileInputStream;

import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PositionMarker extends Group {

    private static final Logger LOGGER = LogManager.getLogger(PositionMarker.class);

    private Rectangle frame;
    private ImageView imageView;
    /**
     * The minimum sizes start at 0, so resizeWithinBounds sets no lower limit until setMinimumSize
     * is called.
     */
    private double minWidth = 0.0;
    private double minHeight = 0.0;

    public PositionMarker() {
        frame = new Rectangle();
        frame.setFill(Color.rgb(204, 224, 236, 0.7));
        frame.setStrokeWidth(1.0);
        frame.setStroke(Color.rgb(153, 193, 218, 1));
        frame.setStrokeLineCap(StrokeLineCap.BUTT);

        imageView = new ImageView();
        imageView.setOpacity(0.4);
        imageView.setCache(true);
        imageView.setSmooth(false);
        // With the ratio preserved, the image fits inside the box set by setSize without being
        // stretched.
        imageView.setPreserveRatio(true);
        getChildren().addAll(frame, imageView);
    }

    /**
     * A null path, a path that is not a file, or a failed load all leave the image cleared; the
     * stream is closed in every case.
     */
    public void setImageFile(final File imageFile) {
        Image imge = null;
        if (imageFile != null && imageFile.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageFile);
                imge = new Image(fis);
            } catch (Exception exc) {
                LOGGER.error(exc.getMessage(), exc);
            } finally {
                FileUtils.closeQuietly(fis);
            }
        }
        imageView.setImage(imge);
    }

    public double markerX() {
        return frame.getX();
    }

    public void setX(double x) {
        // The frame is moved by its own x while the image is moved by its layout x, so both start
        // at the same point of the group.
        frame.setX(x);
        imageView.setLayoutX(x);
    }

    public double markerY() {
        return frame.getY();
    }

    public void setY(double y) {
        frame.setY(y);
        imageView.setLayoutY(y);
    }

    public double markerWidth() {
        return frame.getWidth();
    }

    public double markerHeight() {
        return frame.getHeight();
    }

    public void setSize(double width, double height) {
        frame.setWidth(width);
        frame.setHeight(height);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
    }

    public double getMinWidth() {
        return minWidth;
    }

    public double getMinHeight() {
        return minHeight;
    }

    /**
     * The stored minimum is the given size times ratio, so a minimum of 40 by 20 with ratio 0.5 is
     * stored as 20 by 10.
     */
    public void setMinimumSize(double width, double height, final double ratio) {
        this.minWidth = width * ratio;
        this.minHeight = height * ratio;
    }


    /**
     * Scale objects x,y,width, height with scale factor.
     *
     * @param limX  bound max x
     * @param limY  bound max y
     * @param scale new / old
     */
    public void rescale(double limX, double limY, double scale) {
        // Scale image, before setBounds fits it to the new box
        setScale(scale, false);
        // Scale box in new location
        setBounds(limX, limY,
                markerX() * scale, markerY() * scale,
                markerWidth() * scale, markerHeight() * scale);
        // Recalculate box minimum size
        double minWidth = getMinWidth();
        double minHeight = getMinHeight();
        // The minimum is scaled by the same factor as the box but is not clamped to the limits, so
        // 40 with scale 0.5 becomes 20.
        setMinimumSize(minWidth, minHeight, scale);
    }

    /**
     * Scale image to required bounds.
     *
     * @param ratio      image scale ratio
     * @param fromImageSize measure from the image's own size (true), or from the current fit size (false)
     */
    public void setScale(double ratio, boolean fromImageSize) {
        // Without an image nothing is scaled, and the fit size is then set only through setSize.
        Image img = imageView.getImage();
        if (img != null) {
            // fromImageSize uses the image's own size, otherwise the current fit size. A fit of 200 x
            // 100 with ratio 0.5 gives 100 x 50.
            double imgWidth = fromImageSize ? img.getWidth() : imageView.getFitWidth();
            double imgHeight = fromImageSize ? img.getHeight() : imageView.getFitHeight();
            double wz = imgWidth * ratio;
            double hz = imgHeight * ratio;
            imageView.setFitWidth(wz);
            imageView.setFitHeight(hz);
        }
    }


    /**
     * Width and height are capped first and the position is then pulled in from the far edge; with
     * limX 300, width 100 and newX 250, the box is placed at x 200.
     */
    public void setBounds(double limX, double limY, double newX, double newY, double newWidth, double newHeight) {
        if (newWidth > limX) {
            newWidth = limX;
        }
        if (newHeight > limY) {
            newHeight = limY;
        }
        if (newX < 0) {
            newX = 0;
        } else if (newX > limX - newWidth) {
            newX = limX - newWidth;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY > limY - newHeight) {
            newY = limY - newHeight;
        }
        setX(newX);
        setY(newY);
        setSize(newWidth, newHeight);
    }


    public void resizeWithinBounds(double maxWidth, double maxHeight,
                                   double newX, double newY,
                                   double newWidth, double newHeight) {

        // The old box is read before any change, so that when a minimum or a left or top edge
        // stops the drag, the opposite edge can be kept where it was.
        double oldX = this.markerX();
        double oldY = this.markerY();
        double oldWidth = this.markerWidth();
        double oldHeight = this.markerHeight();

        // A changed x or y means that the left or top edge is being dragged rather than the right
        // or bottom edge.
        boolean moveX = (newX != oldX);
        boolean moveY = (newY != oldY);

        // Clamp size between minimum and bounds
        if (newWidth > maxWidth) {
            newWidth = maxWidth;
        } else if (newWidth < minWidth) {
            newWidth = minWidth;
            if (moveX) {
                // The right edge is kept in place: with oldX 50, oldWidth 100, minimum 40 and a
                // drag to width 20, the width becomes 40 and x becomes 110, so the right edge
                // stays at 150.
                newX = oldX + oldWidth - newWidth;
            }
        }
        if (newHeight > maxHeight) {
            newHeight = maxHeight;
        } else if (newHeight < minHeight) {
            newHeight = minHeight;
            if (moveY) {
                newY = oldY + oldHeight - newHeight;
            }
        }

        // Keep position non-negative
        if (newX < 0.0) {
            newX = 0.0;
            if (moveX) {
                // Hitting the left border also keeps the right edge: with oldX 10, oldWidth 100
                // and newX -5, x becomes 0 and the width becomes 110.
                newWidth = oldWidth + oldX;
            }
        }
        if (newY < 0.0) {
            newY = 0.0;
            if (moveY) {
                newHeight = oldHeight + oldY;
            }
        }

        // Final width height correction
        if (newX + newWidth > maxWidth) {
            // The right edge is kept within maxWidth, so x 250 and width 100 with maxWidth 300
            // leave a width of 50.
            newWidth = maxWidth - newX;
        }
        if (newY + newHeight > maxHeight) {
            newHeight = maxHeight - newY;
        }

        // Change only changed properties
        if (newX != oldX) {
            // Only the values that changed are set, so a drag along one axis does not touch the
            // other.
            this.setX(newX);
        }
        if (newY != oldY) {
            this.setY(newY);
        }
        if (newWidth != oldWidth || newHeight != oldHeight) {
            this.setSize(newWidth, newHeight);
        }
    }

}
