/*
 * Draws the previewed PDF page under a transparent overlay that holds a marker, and converts
 * between page units and on-screen pixels. showImageView runs when a page image arrives: it
 * settles the panel's signature for that page, stacks the image and overlay, records the page size
 * and forces a refit. onSizeFitted then sizes the overlay and either places the marker from the
 * signature in page units or rescales it by the width ratio. buildSignature reads the marker back
 * into page units. pageIndex, pageWidth, pages and signature are shared with the owning panel.
 */
package lv.synerix.signanywhere.pdf;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.PlacementResult;
import lv.synerix.signable.SignaturePlacer;
import lv.synerix.signanywhere.preview.ImagePreviewPane;

class PositionView extends ImagePreviewPane {

    private Pane overlay;
    PositionMarker marker;
    private double lastWidth = 0;
    
    final SignaturePositionPanel panel;
    
    public PositionView(SignaturePositionPanel panel) {
        
        super(false, new Insets(4));
        this.panel = panel;
        
        setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        
        overlay = new Pane();
        if ( SignaturePositionPanel.debug ) overlay.setStyle("-fx-border-color: red; -fx-border-width: 1;");

        marker = new PositionMarker();
        overlay.getChildren().add(marker);
        
        overlay.addEventHandler(MouseEvent.ANY, new SignaturePositionMouseHandler(overlay, marker));
        
    }
    
    /**
     * Returns null when no page index is set or the page width is unknown. Pixels become page
     * units by dividing by overlay width over page width. For example, a 612-wide page shown 306
     * px wide gives a factor of 0.5, so a marker at x 50 px maps to x 100.
     */
    final PdfVisualSignature buildSignature() {
        
        if ( panel.pageIndex < 0
            || !(panel.pageWidth > 0) ) return null;

        // the last page is encoded as -1
        int pageNumber = panel.pageIndex + 1;
        // Page numbers are 1-based here. With 3 pages, index 2 gives 3, which equals the page
        // count and is sent as -1.
        if ( pageNumber == panel.pages.size() ) pageNumber = -1;
        
        double factor = overlay.getWidth() / panel.pageWidth;
        double x = marker.markerX() / factor;
        double y = marker.markerY() / factor;
        double w = marker.markerWidth() / factor;
        double h = marker.markerHeight() / factor;
        
        PdfVisualSignature signature = new PdfVisualSignature(pageNumber, x, y, w, h);
        
        return signature;
        
    }
    
    @Override
    protected void showImageView(ImageView imageView) {
        
        // On the first page shown since configuration, SignaturePlacer places the signature from
        // the request, and it stays null if the page is out of range or placing fails. On later
        // page changes, buildSignature reads the current marker back first. It still uses the
        // previous page's index and width, because those fields are updated only below.
        int pageNumber = panel.loader.getCurrentPage();
        
        if ( panel.signature == null ) {
            if ( panel.pages.size() > pageNumber ) {
                PlacementResult result = new SignaturePlacer().placeSignature(panel.pages.get(pageNumber), panel.placement);
                if ( result != null ) panel.signature = result.signature;
            }
        } else {
            panel.signature = buildSignature();
        }

        StackPane content = new StackPane();
        content.getChildren().addAll(imageView, overlay);
        contentPane.setCenter(content);
        
        panel.pageIndex = pageNumber;
        panel.pageWidth = pageNumber < panel.pages.size() ? panel.pages.get(pageNumber).getWidth() : 0;
        panel.pageHeight = pageNumber < panel.pages.size() ? panel.pages.get(pageNumber).getHeight() : 0;
        if ( SignaturePositionPanel.debug )
            SignaturePositionPanel.log.debug("setImageView: page: "+panel.pageWidth+" x "+panel.pageHeight);
        // Setting -1 makes the next onSizeFitted take the placement branch instead of rescaling
        // from the previous page's width.
        lastWidth = -1;
        
        fitToViewport();
        
    }
    
    @Override
    protected void onSizeFitted(double width, double height) {
        
        if ( SignaturePositionPanel.debug ) SignaturePositionPanel.log.debug("imageViewResized: "+width+" x "+height);
        
        if ( width <= 0
         || height <= 0 ) return;
        
        overlay.setMinSize(width, height);
        overlay.setMaxSize(width, height);

        // Later resizes of the same page keep the marker's relative place by scaling with the
        // ratio of new to old width; 400 to 600 px gives 1.5.
        if ( lastWidth > 0 ) {
            double factor = width / lastWidth;
            marker.rescale(width, height, factor);
        } else {
            // First fit after a page change: the factor turns page units into pixels and falls
            // back to 1 when the page width is 0. A 50 by 50 minimum is passed to the marker
            // together with that factor.
            double factor = panel.pageWidth > 0 ? width / panel.pageWidth : 1;
            double minSize = 50;
            marker.setMinimumSize(minSize, minSize, factor);
            marker.setScale(factor, true);

            // If placement failed earlier, an automatic position is resolved from the request and
            // the page size, so the signature is non-null before its coordinates are read.
            if ( panel.signature == null ) {
                panel.signature = SignaturePlacer.resolveAutoPosition(panel.placement.signature, panel.pageWidth, panel.pageHeight);
            }
            
            double x = panel.signature.getX() * factor;
            double y = panel.signature.getY() * factor;
            double w = panel.signature.getWidth() * factor;
            double h = panel.signature.getHeight() * factor;
            marker.setBounds(width, height, x, y, w, h);
        }
        lastWidth = width;
        
    }

}
