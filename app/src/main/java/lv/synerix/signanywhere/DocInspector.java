/*
 * Stacks a document properties panel, a vertical split of file list and signature list, and a
 * signature summary for the document open in the sign panel. At construction only the split pane
 * is present. update and setSummary insert or remove the other parts through
 * NodeUtils.setNodeExcluded, and update also pushes the document to each child panel.
 * updateProperties, updateList and updateDetails each refresh a single part, and showFileInfo and
 * setSummary both lock on the class object.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signable.TemplateSignableDoc;
import lv.synerix.signanywhere.dialog.NodeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File information panel
 */
final class DocInspector extends VBox {

    private static final Logger logger = LogManager.getLogger(DocInspector.class);

    private DocPropertiesPanel propertiesPanel;
    private FilePanel listPanel;
    private FilePropertiesPanel filePropertiesPanel;
    private VBox signaturesBox;
    private SignatureListView signatureList;
    /**
     * Present among this box's children only while setSummary last received a non-null signature.
     */
    private SignaturePropertiesPane summaryPanel;
    /**
     * Holds the file list and, for file-based documents, the signatures box.
     */
    private SplitPane splitPane;

    /**
     * Constructor
     */
    public DocInspector(SignPanel context) {
        setId("SA_DocInspector");
        propertiesPanel = new DocPropertiesPanel(context);

        listPanel = new FilePanel(context);
        filePropertiesPanel = new FilePropertiesPanel();

        signaturesBox = new VBox();
        signaturesBox.setMinHeight(100);
        HeaderBox titleBox = new HeaderBox("title-label-bold");
        titleBox.setTitle(LocalizedStrings.getString("DocInspectorPanel.8"));
        signatureList = new SignatureListView(context);
        signaturesBox.getChildren().addAll(titleBox, signatureList);
        // The list, not the header, takes the extra height of the signatures box.
        VBox.setVgrow(signatureList, Priority.ALWAYS);

        summaryPanel = new SignaturePropertiesPane(context);

        // Starts with only the file list. signaturesBox is added or removed by update.
        splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        splitPane.getItems().add(listPanel);
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        getChildren().addAll(splitPane);
    }

    public FilePanel getListPanel() {
        return listPanel;
    }

    /**
     * Hides the properties panel at index 0 for no document or a template document, and the
     * signature list at index 1 for no document or one that is not file based.
     */
    public void update(SignableDoc signable, File file) {
        boolean hideProperties = signable == null || signable instanceof TemplateSignableDoc;
        NodeUtils.setNodeExcluded(getChildren(), propertiesPanel, 0, hideProperties);
        boolean hideFileList = false;
        if (signable != null && signable instanceof PdfSignableDocument) {
        }
        // isFileBased is called only when signable is non-null, because the || stops at the null
        // test.
        boolean hideSignatures = signable == null || !signable.isFileBased();

        NodeUtils.setNodeExcluded(splitPane.getItems(), listPanel, 0, hideFileList);
        NodeUtils.setNodeExcluded(splitPane.getItems(), signaturesBox, 1, hideSignatures);

        // The file list is compact for PDF documents only; instanceof is already false for null.
        listPanel.setCompact(signable != null && signable instanceof PdfSignableDocument);

        // The child panels are updated after the layout change, and each receives the same
        // document, which may be null.
        propertiesPanel.updateProperties(signable, file);

        listPanel.setDocument(signable);

        signatureList.showSignatures(signable);
    }

    public void updateProperties(SignableDoc signable, File file) {
        propertiesPanel.updateProperties(signable, file);
    }

    public void updateList(SignableDoc signable) {
        listPanel.setDocumentRefreshing(signable, false);
    }

    public void updateDetails(SignableDoc signable) {
        signatureList.showSignatures(signable);
    }

    public void refreshStatuses() {
        signatureList.refreshStatuses();
        summaryPanel.refresh();
    }

    /**
     * The lock is the class object, shared by all instances. A null fileInfo is ignored, so the
     * previous file info stays.
     */
    public void showFileInfo(SignableFileInfo fileInfo) {
        synchronized(DocInspector.class) {
            if (fileInfo != null) {
                filePropertiesPanel.setFileInfo(fileInfo);
            }
        }
    }

    public void setSummary(SignatureInfo signature) {
        synchronized(DocInspector.class) {
            // A null signature removes the summary panel but leaves the last signature set in it.
            if (signature != null) {
                summaryPanel.setSignature(signature);
            }
            NodeUtils.setNodeExcluded(getChildren(), summaryPanel, -1, signature == null);
        }
    }
}
