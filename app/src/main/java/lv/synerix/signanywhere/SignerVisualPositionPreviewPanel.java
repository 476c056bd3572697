/*
 * Draws a thumbnail of where a visual signature falls on a PDF page: a white page box scaled to
 * fit 120 by 120, the signature rectangle scaled by the same ratio, and "page/pageCount" in the
 * centre. When there is no placement result or it has no page properties, showPosition clears the
 * centre of the canvas pane; otherwise it replaces the centre with a freshly drawn canvas on each
 * call.
 */
package lv.synerix.signanywhere;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.TextAlignment;

import lv.synerix.signable.PlacementResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignerVisualPositionPreviewPanel extends StackPane {
    private static final Logger logger = LogManager.getLogger(SignerVisualPositionPreviewPanel.class);

    /**
     * The only child; its centre holds the current canvas, or nothing.
     */
    private BorderPane canvasPane = new BorderPane();
    private Label placeholderLabel;

    public SignerVisualPositionPreviewPanel() {
        this.canvasPane.getStyleClass().add("disableable");
        this.placeholderLabel = new Label(LocalizedStrings.getString("SignerVisualPositionPreviewPanel.0"));
        this.placeholderLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: gray;");
        this.placeholderLabel.setMaxWidth(190.0D);
        this.placeholderLabel.setWrapText(true);
        this.placeholderLabel.setAlignment(Pos.TOP_LEFT);
        BorderPane.setAlignment(this.placeholderLabel, Pos.TOP_LEFT);
        setAlignment(Pos.TOP_LEFT);
        getChildren().addAll(new Node[]{this.canvasPane});
    }

    public void showPosition(PlacementResult source) {
        if (source == null || source.pageProperties == null) {
            this.canvasPane.setCenter(null);
        } else if (source.hasStatus() && false) {
            this.canvasPane.setCenter(this.placeholderLabel);
        } else {
            Canvas canvas = renderPreview(source);
            this.canvasPane.setCenter(canvas);
            BorderPane.setAlignment(canvas, Pos.TOP_LEFT);
        }
    }

    /**
     * Each axis shrinks only when the page exceeds 120, and the smaller ratio wins so the whole
     * page fits without ever being enlarged. Example: a 600 by 800 page gives 0.2 and 0.15, so the
     * ratio is 0.15 and the canvas is 90 by 120. A signature at x 100, y 200, width 200, height 50
     * draws at 15, 30, 30, 7, measured from the canvas top-left. Casts to int truncate.
     */
    private Canvas renderPreview(PlacementResult source) {
        double sw = source.pageProperties.getWidth();
        double sh = source.pageProperties.getHeight();
        double maxW = 120.0;
        double maxH = 120.0;
        double ratioW = (maxW > 0.0D) && (maxW < sw) ? maxW / sw : 1.0D;
        double ratioH = (maxH > 0.0D) && (maxH < sh) ? maxH / sh : 1.0D;
        double ratio = ratioW > ratioH ? ratioH : ratioW;
        int dw = (int)( ((double)sw) * ratio);
        int dh = (int)( ((double)sh) * ratio);
        Canvas canvas = new Canvas((double)dw, (double)dh);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.WHITE);
        gc.fillRect(0.0D, 0.0D, dw, dh);
        drawRect(gc, 0.0D, 0.0D, dw, dh, Color.BLACK);
        if (source.signature != null) {
            drawRect(gc, (int)(source.signature.getX() * ratio), (int)(source.signature.getY() * ratio), (int)(source.signature.getWidth() * ratio), (int)(source.signature.getHeight() * ratio), Color.BLACK);
        }
        
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        gc.setFill(Color.BLACK);
        // Integer division happens before Math.round, so odd sizes round down: a width of 91
        // centres at 45.
        gc.fillText(source.pageProperties.getPageNumber() + "/" + source.pageCount, 
            (int)Math.round(dw / 2), (int)Math.round(dh / 2));
        
        return canvas;
    }
    
    /**
     * Offsets the stroke by half the line width and shrinks it by the full width so the one-pixel
     * line lands on whole pixels inside the box. Example: 0, 0, 90, 120 strokes at 0.5, 0.5 with
     * size 89 by 119, staying within the canvas.
     */
    private void drawRect(GraphicsContext gc, double x, double y, double w, double h, Paint color) {
        gc.setLineWidth(1.0D);
        gc.setStroke(color);
        gc.setLineCap(StrokeLineCap.BUTT);
        double offset = gc.getLineWidth();
        double inset = gc.getLineWidth() / 2.0D;
        gc.strokeRect(x + inset, y + inset, w - offset, h - offset);
    }

    private Image getCanvasImage(Canvas canvas) {
        logger.debug("getCanvasImage: canvas: " + canvas.getWidth() + " x " + canvas.getHeight());
        int w = (int)canvas.getWidth();
        int h = (int)canvas.getHeight();
        WritableImage image = new WritableImage(w, h);
        canvas.snapshot(null, image);
        logger.debug("getCanvasImage: result: " + image.getWidth() + " x " + image.getHeight());
        return image;
    }
}
