/*
 * Lays out the document screen: a horizontal split with the inspector on one side and the preview
 * on the other. An action bar with signer parameters is added beside the split only for PDF and
 * Edoc documents. Files dropped on the file list or the preview go to a FileDropHandler. As the
 * PositionListener of the signature position panel, the view adds that panel to the sign panel
 * when a placement is requested and removes it once a signature is chosen. updateSignature is the
 * main refresh path: it chooses which inspector update runs, then updates the action bar.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.dialog.NodeUtils;
import lv.synerix.signanywhere.pdf.PositionListener;
import lv.synerix.signanywhere.pdf.SignaturePositionPanel;
import lv.synerix.signanywhere.preview.PreviewPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File inspector
 *
 */
public final class DocumentView extends HBox implements PositionListener {

    private static final Logger logger = LogManager.getLogger(DocumentView.class);
    private SignPanel context;
    private DocInspector inspector;
    private PreviewPanel previewPane;
    private CollapsiblePane actionBar;
    /**
     * Package visible so that DividerUpdater can read its width and set its divider positions.
     */
    SplitPane splitPane;
    private SignerParametersPanel signaturePanel;
    private SignaturePositionPanel pdfWorkspace;

    /**
     * Constructor
     */
    public DocumentView(SignPanel context) {
        this.context = context;

        inspector = new DocInspector(context);
        previewPane = new PreviewPanel();
        pdfWorkspace = new SignaturePositionPanel(this);

        FileDropHandler dropHandler = new FileDropHandler(context);
        dropHandler.install(inspector.getListPanel().getFileList());
        dropHandler.install(previewPane);

        double prefWidth = 150;
        double relativeWidth = prefWidth / context.getStage().getWidth();
        double minWidth = 0.15;
        // The inspector starts at 150 pixels as a fraction of the stage width, but never below
        // 0.15. An 800-wide stage gives 0.1875; a 1200-wide stage gives 0.125, which is raised to
        // 0.15.
        relativeWidth = Math.max(relativeWidth, minWidth);

        logger.debug("SplitPane: divider: "+relativeWidth);

        splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.HORIZONTAL);

        splitPane.getItems().add(inspector);
        splitPane.getItems().add(previewPane);

        splitPane.setDividerPositions(relativeWidth);
        // When the window resizes, the preview takes the change and the inspector keeps its width.
        SplitPane.setResizableWithParent(inspector, false);

        splitPane.boundsInParentProperty().addListener(new BoundsChangeListener(this));

        // The action bar is created here but added to the children only by updateSignature.
        actionBar = new CollapsiblePane(this);
        signaturePanel = new SignerParametersPanel(context.getStage(), this);
        actionBar.setContent(signaturePanel);

        getChildren().addAll(splitPane);
        HBox.setHgrow(splitPane, Priority.ALWAYS);
    }

    final void fitInspectorWidth() {
        // width left for the inspector after the preview controls, action bar, spacing and dividers
        double available = context.getStage().getScene().getWidth()
            - previewPane.controlsWidth()
            - actionBar.getWidth()
            - (getChildren().size() - 1) * getSpacing()
            - splitPane.getDividers().size() * 6
            - 4;

        // Example: a scene 1000 wide, preview controls 200, an action bar 250, two children with
        // spacing 0 and one divider give 1000-200-250-0-6-4 = 540. An inspector wider than that is
        // shrunk to 540.
        if (inspector.getWidth() > available) {
            inspector.setPrefWidth(available);
            // Layout runs at once so the pane's width is current. DividerUpdater is queued to run
            // later on the FX thread and turns the 540 pixels into a divider fraction.
            splitPane.layout();

            Platform.runLater(new DividerUpdater(this, available));
        }
    }

    void refreshInspector() {
        inspector.refreshStatuses();
    }

    @Override
    public synchronized void placementChosen(PlacementRequest request) {
        // A request opens the position panel in the sign panel and configures it with the current
        // document controller; null closes and releases it. Calls are synchronized on this view.
        if (request != null) { // pick position
            context.addPanel(pdfWorkspace.obtainPane(true));
            pdfWorkspace.configure(context.getDocumentController(), request);
        }
        else {
            context.removePanel(this.pdfWorkspace.obtainPane(false));
            pdfWorkspace.releaseFile();
        }
    }

    @Override
    public void signatureChosen(PdfVisualSignature signature) {
        SignableDoc document = context.getDocumentController().getDocument();
        signaturePanel.setPdfVisualSignature(document, signature);
        // A chosen signature ends placement, so the position panel is closed exactly as for a null
        // request.
        placementChosen((PlacementRequest)null);
    }

    public void showPreview(SignableFileInfo signable, File source, File signedFile) {
        // Called before the null check. showFileInfo ignores null.
        inspector.showFileInfo(signable);
        if (signable != null) {
            previewPane.previewFile(source, signable.getFileName(), signedFile, 0);
        }
        else {
            previewPane.releaseFile();
        }
    }

    void releasePreview() {
        this.previewPane.releaseFile();
    }

    void updateInfo(SignatureInfo signature) {
        inspector.setSummary(signature);
    }

    void updateSignature(SignableDoc signable, boolean documentChanged, boolean signatureChanged) {
        DocumentHandler controller = context.getDocumentController();
        // If both changed, a full inspector update runs; if only the document changed, the file
        // list is refreshed; if only the signature changed, the signature list is refreshed; if
        // neither changed, only the properties panel is refreshed.
        if (documentChanged && signatureChanged) {
            inspector.update(signable, controller.getFile());
        }
        else if (documentChanged) {
            inspector.updateList(signable);
        }
        else
        if (signatureChanged) {
            inspector.updateDetails(signable);
        }
        else {
            inspector.updateProperties(signable, controller.getFile());
        }

        // The action bar is shown for PDF and the two Edoc types. It is hidden for any other type,
        // including no document.
        boolean hideActionBar = true;
        if (signable instanceof PdfSignableDocument 
            || signable instanceof EdocSignableDoc
            || signable instanceof Edoc2SignableDoc
            ) {
            hideActionBar = false;
        }
        
        // Index 1 places the action bar after the split pane.
        NodeUtils.setNodeExcluded(getChildren(), actionBar, 1, hideActionBar);
        // Whichever branch ran above, the signer parameters and the file list's buttons are
        // refreshed on every call.
        signaturePanel.updateFor(signable, false);
        inspector.getListPanel().updateButtonStates();
    }

    void refreshSignature() {
        SignableDoc document = context.getDocumentController().getDocument();
        signaturePanel.onSignableChanged(document);
    }

    public SignOptions collectSignOptions() {
        SignableDoc document = context.getDocumentController().getDocument();
        // Needs a loaded document, because its class selects which parameters are collected; a
        // null document throws NullPointerException here.
        return signaturePanel.collectParameters(document.getClass());
    }
}
