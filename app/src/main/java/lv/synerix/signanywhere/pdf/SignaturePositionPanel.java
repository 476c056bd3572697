/*
 * Hosts a PDF page preview in which the user positions a signature rectangle, then reports it to a
 * listener. configure or configurePosition must be called before pages are shown. They store the
 * page properties and placement request, reset the page state and start loading the chosen start
 * page. As pages are shown, PositionView reads and writes the package-visible page index, page
 * size and signature. The confirm button passes the marker, read back in page units, to the
 * listener. The layout replaces the floating preview controls with a pinned bar without fit
 * buttons, plus confirm and cancel.
 */
package lv.synerix.signanywhere.pdf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignaturePlacer;
import lv.synerix.signanywhere.DocumentHandler;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.ThemedPane;
import lv.synerix.signanywhere.preview.ImagePreviewPane;
import lv.synerix.signanywhere.preview.PreviewControls;
import lv.synerix.signanywhere.preview.PreviewFit;
import lv.synerix.signanywhere.preview.PreviewPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignaturePositionPanel extends PreviewPanel {

    final static Logger log = LogManager.getLogger(SignaturePositionPanel.class);
    
    PositionListener listener;
    
    private Button cancelButton;
    private Button confirmButton;
    
    /**
     * Shared with PositionView. pageIndex is the zero-based page last shown, and pageWidth and
     * pageHeight are its size in page units, 0 when unknown. signature is the rectangle carried
     * between pages, and pages holds the per-page properties.
     */
    int pageIndex = 0;
    double pageWidth, pageHeight;
    PdfVisualSignature signature;
    List<PdfPageProperties> pages;
    PlacementRequest placement;
    
    /**
     * Turns on the red overlay border and the size logging in PositionView.
     */
    static boolean debug = false;
    
    private ThemedPane pane;
    
    /**
     * Sets the static ContainerRenderer.enabled flag on every construction. It then replaces the
     * FIT_WIDTH set by the base constructor with FIT_SIZE.
     */
    public SignaturePositionPanel(PositionListener listener) {
        this.listener = listener;
        ContainerRenderer.enabled = true;
        setFit(PreviewFit.FIT_SIZE);
    }
    
    @Override
    protected ImagePreviewPane createViewport() {
        return new PositionView(this);
    }
    
    /**
     * The cast holds because createViewport is overridden to return a PositionView.
     */
    final PositionView positionView() {
        return (PositionView)viewport;
    }
    
    /**
     * Runs from the base constructor, before this class's field initializers. confirmButton and
     * cancelButton have no initializers, so the values assigned here survive; giving them one
     * would reset them to null afterwards.
     */
    @Override
    protected void buildLayout() {
        StackPane pane = new StackPane();
        pane.getChildren().addAll(viewport, progress);
        
        HBox heading = new HBox();
        heading.setPadding(new Insets(4));
        heading.getChildren().add(new Label(LocalizedStrings.getString("SignaturePositionControlPanel.0")));

        confirmButton = new Button(LocalizedStrings.getString("SignaturePositionControlPanel.1"));
        confirmButton.setMinWidth(80);
        confirmButton.setOnAction(new ConfirmPositionHandler(this));
        
        cancelButton = new Button(LocalizedStrings.getString("SignaturePositionControlPanel.2"));
        cancelButton.setMinWidth(80);
        cancelButton.setOnAction(new CancelPositionHandler(this));
        
        BorderPane content = new BorderPane();
        content.setTop(heading);
        content.setCenter(pane);
        content.setBottom(controls);
        BorderPane.setAlignment(controls, Pos.BOTTOM_CENTER);

        setCenter(content);

        controls.addControls(false);
        controls.getChildren().addAll(new Separator(Orientation.VERTICAL), confirmButton, cancelButton);
        controls.setPinned(true);
        controls.getStyleClass().removeAll(PreviewControls.FLOATING_STYLE);
    }

    /**
     * The pane is created lazily, once, and it holds this panel. With create false this returns
     * null until a pane exists.
     */
    public synchronized ThemedPane obtainPane(boolean create) {
        if ( pane == null
          && create ) {
            pane = new PositionPane(this, true);
            pane.setCenter(this);
        }
        return pane;
    }
    
    /**
     * For PDF documents the working file and the page properties are used. For any other document,
     * the handler's file is previewed with no page data, which configurePosition logs and replaces
     * with an empty list.
     */
    public void configure(DocumentHandler handler, PlacementRequest request) {
        
        List<PdfPageProperties> pageData = null;
        
        File file = handler.getFile();
        SignableDoc doc = handler.getDocument();
        if ( doc instanceof PdfSignableDocument ) {
            pageData = ((PdfSignableDocument)doc).getPageProperties();
            file = ((PdfSignableDocument)doc).getWorkingFile();
        }
        configurePosition(file, pageData, request);
        
    }
    
    /**
     * Resets the page state so the next shown page is treated as the first: a null signature makes
     * showImageView place a fresh one.
     */
    public void configurePosition(File pdfFile, List<PdfPageProperties> pageData, PlacementRequest placement) {

        if ( pageData == null ) {
            log.warn("configurePosition: pageData invalid");
            pageData = new ArrayList<PdfPageProperties>();
        }
        
        pages = pageData;
        this.placement = placement;
        pageIndex = 0;
        
        pageWidth = 0; pageHeight = 0;
        signature = null;
        positionView().marker.setImageFile( placement.imageFile );
        
        // The clamped number is treated as 1-based and converted to the zero-based index that
        // previewFile takes; a clamped 2 starts at index 1.
        int pageNumber = new SignaturePlacer().clampPageNumber(placement.signature.getPageNumber(), pageData.size());
        previewFile(pdfFile, pdfFile.getName(), null, pageNumber-1);
        
    }
    
    @Override
    protected void showContent(Object content) {
        // A shown page may be confirmed again; the placeholder blocks it once more.
        confirmButton.setDisable(false);
        super.showContent(content);
    }

    /**
     * Unsupported content leaves the bar active but showing page 1 of 1, with both arrows and the
     * page field disabled. Confirm stays blocked until showContent runs again.
     */
    @Override
    protected void showPlaceholder() {
        super.showPlaceholder();
        controls.setActive(true);
        controls.setPage(0, 1);
        confirmButton.setDisable(true);
    }
    
}
