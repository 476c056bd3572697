/*
 * Assembles one document window's content: menu bar, toolbar, a center area that switches between
 * a single-document view and a batch view, and a status bar. A loading overlay and any extra panes
 * are stacked on top of that content. Document work is delegated to DocumentHandler and signature
 * checking to SignatureValidationState. When the document changes, handleDocChanged picks the
 * view, refreshes the menus, toolbar and status bar, and recomputes which controls are enabled.
 * The panel also owns one smart-card accessor, created on first request and released when the
 * panel closes.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.Edoc2DocProperties;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.Edoc2SignatureInfo;
import lv.synerix.signable.EdocDocProperties;
import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signable.EdocSignatureInfo;
import lv.synerix.signable.PdfDocInfo;
import lv.synerix.signable.PdfSignatureInfo;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocInfo;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.edocdialogs.DocumentPropertiesContainer;
import lv.synerix.signanywhere.edocdialogs.PropertiesDialog;
import lv.synerix.signanywhere.edocdialogs.SignatureDetailsContainer;
import lv.synerix.signanywhere.edocdialogs.SignatureDetailsDialog;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.pdf.PdfDocumentDialog;
import lv.synerix.signanywhere.pdf.PdfSignatureDialog;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SignPanel extends StackPane implements FilePanelListener, SignatureContext, OverlayProvider {

	private static final Logger LOGGER = LogManager.getLogger(SignPanel.class);

	/**
	 * Must be non-null: getStage and handleDocChanged dereference it.
	 */
	private final AppFrame app;
	private LoadingOverlay overlay;
	private MainMenuBar menuBar;
	private MainToolBar toolBar;
	private StatusBar statusBar;
	private DocumentView documentView;
	private BatchPanel batchView;
	private BorderPane contentPane;

	private DocumentHandler documentController;
	private SignatureValidationState signatureController;
	/**
	 * Created on the first createAccessor call and cleared by closePanel; both touch it only while
	 * holding this panel's lock.
	 */
	private CardAccessor cardAccessor;

	/**
	 * app is stored first because the MainMenuBar constructor reads getStage() and getApp() from
	 * this panel. handleDocChanged(null, true, true) runs only after every child exists, since it
	 * touches the menu bar, toolbar, status bar and both controllers; it leaves the panel in the
	 * no-document state.
	 */
	public SignPanel(AppFrame app) {
		super();
		this.app = app;
		this.overlay = new LoadingOverlay();
		this.menuBar = new MainMenuBar(this);
		this.toolBar = new MainToolBar(this);
		this.documentController = new DocumentHandler(this);
		this.signatureController = new SignatureValidationState(this);
		this.documentView = new DocumentView(this);
		BorderPane.setAlignment(this.documentView, Pos.TOP_LEFT);
		this.batchView = new BatchPanel(this);
		BorderPane.setAlignment(this.batchView, Pos.TOP_LEFT);
		this.contentPane = new BorderPane();
		VBox.setVgrow(contentPane, Priority.ALWAYS);
		this.statusBar = new StatusBar(this);

		VBox content = new VBox();
		this.contentPane.setCenter(this.documentView);
		content.getChildren().addAll(this.menuBar, this.toolBar, this.contentPane, this.statusBar);
		// The overlay is added after the content so it stacks above it, and panes added later
		// through addPanel stack above both.
		this.getChildren().addAll(content, this.overlay);
		this.setAlignment(content, Pos.TOP_LEFT);
		handleDocChanged(null, true, true);
		this.addEventHandler(KeyEvent.KEY_PRESSED, new PasteKeyHandler(this));
		this.addEventHandler(KeyEvent.KEY_PRESSED, new PanelEscapeHandler(this));
	}

	public AppFrame getApp() {
		return app;
	}

	@Override
	public Stage getStage() {
		return app.getStage();
	}

	public MainMenuBar getMenuBar() {
		return menuBar;
	}

	@Override
	public LoadingOverlay getOverlay() {
		return overlay;
	}

	public void addPanel(ThemedPane panel) {
		this.getChildren().add(panel);
	}

	public void removePanel(ThemedPane panel) {
		if (panel != null) {
			this.getChildren().remove(panel);
		}
	}

	/**
	 * Walks the stacked children and removes each ThemedPane whose isValid returns true; the i--
	 * keeps the index on the element that slid into the removed slot. It stops at the first
	 * invalid pane and returns false, leaving that pane and any later ones in place, while valid
	 * panes before it are already removed. Example: with children [content, overlay, A, B] and
	 * only B invalid, A is removed and the call returns false with B still shown.
	 */
	final boolean confirmChildrenClose() {
		List<Node> children = this.getChildren();
		for (int i = 0; i < children.size(); ++i) {
			Node node = children.get(i);
			if (node instanceof ThemedPane) {
				if (!((ThemedPane) node).isValid()) {
					return false;
				}
				children.remove(i--);
			}
		}
		return true;
	}

	DocumentHandler getDocumentController() {
		return documentController;
	}

	SignatureValidationState getSignatureController() {
		return signatureController;
	}

	/**
	 * The center node decides the mode: batch when it is batchView, single-document otherwise.
	 */
	private boolean isBatchViewShown() {
		return contentPane.getCenter() == batchView;
	}

	void openDocument(String fileName) {
		documentController.openDocument(fileName);
	}

	void openFile() {
		openFileWithDialog(getStage(), app);
	}

	/**
	 * Static so the menu bar can open a file even when it was built without a panel; a null result
	 * from the dialog does nothing.
	 */
	static void openFileWithDialog(Stage owner, AppFrame app) {
		File file = FileDialogs.chooseOpenFile(owner);
		if (file != null) {
			SignAnywhere.openFile(app, file);
		}
	}

	@Override
	public void chooseFilesToAdd() {
		List<File> files = FileDialogs.chooseOpenFiles(getStage(), LocalizedStrings.getString("AppPanel.2"));
		if (files != null) {
			documentController.openFiles(files);
		}
	}

	@Override
	public void removeItems(List<InspectorItem> files) {
		// An empty selection only shows a message. Otherwise the confirmation text names the item
		// when exactly one is selected, and the files are removed only when the dialog returns 1.
		if (files.isEmpty()) {
			MessageDialog.showMessage(getStage(), LocalizedStrings.getString("AppPanel.3"),
					LocalizedStrings.getString("EDOCContainer.79"), 3, 1);
		}
		else {
			String message = LocalizedStrings.getString("EDOCContainer.81");
			if (files.size() == 1) {
				message = LocalizedStrings.format("EDOCContainer.82", files.get(0).label);
			}
			if (MessageDialog.showMessage(getStage(), LocalizedStrings.getString("AppPanel.5"), message, 2, 2) == 1) {
				documentController.removeFiles(files);
			}
		}
	}

	@Override
	public void exportItems(List<InspectorItem> items) {
		// Nothing is exported for an empty selection or when no directory is chosen.
		if (items.isEmpty()) {
			MessageDialog.showMessage(getStage(), LocalizedStrings.getString("EDOCContainer.89"),
					LocalizedStrings.getString("EDOCContainer.88"), 3, 1);
		}
		else {
			File directory = FileDialogs.chooseDirectory(getStage(), LocalizedStrings.getString("EDOCContainer.141"));
			if (directory != null) {
				documentController.exportFiles(items, directory);
			}
		}
	}

	/**
	 * In batch mode the flow goes straight to the batch panel. Otherwise the document must first
	 * pass validateDocument(true, false), and signing also stops when the view returns no sign
	 * options.
	 */
	void sign(boolean externalCard, SignatureFlow flow) {
		if (isBatchViewShown()) {
			this.batchView.startBatchSigning(flow);
		}
		else {
			// sign
			if (!signatureController.validateDocument(true, false))
				return;
			SignOptions signatureParams = documentView.collectSignOptions();
			if (signatureParams != null) {
				documentController.sign(signatureParams, flow);
			}
		}
	}

	/**
	 * If document has a writable file, saves it. Otherwise asks for file name.
	 * 
	 * @param saveAs
	 *          If true always asks for new file name.
	 */
	void saveDocument(boolean saveAs) {
		// The document's own file is reused only when it exists, is writable and save-as is off.
		// Otherwise the save dialog starts from the primary file and uses the document's type, and
		// a null result from the dialog skips saving.
		File targetFile = documentController.getSignableFile();
		if (saveAs || (targetFile == null) || !targetFile.canWrite()) {
			File file = documentController.getPrimaryFile();
			LOGGER.debug("saveDoc: initialFile: " + file);
			targetFile = FileDialogs.chooseSaveFile(getStage(), file, documentController.getDocument().getType());
		}
		if (targetFile != null) {
			LOGGER.debug("saveDoc: " + targetFile);
			documentController.saveFile(targetFile);
		}
	}

	public void revealInFileBrowser() {
		try {
			// Any failure while revealing the file is logged and shown in an error dialog instead
			// of being thrown to the menu action.
			SystemUtils.revealInFileBrowser(documentController.getFile());
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			ErrorReportDialog.showError(getStage(), e.getMessage(), e);
		}
	}

	void validateSignatures() {
		signatureController.validate();
	}

	void refreshInspector() {
		// Like showSignatureSummary and refreshSignature, this does nothing in batch mode, where
		// documentView is not the center node.
		if (isBatchViewShown())
			return;
		documentView.refreshInspector();
	}

	void releasePreview() {
		documentView.releasePreview();
	}

	void showSignatureSummary(String signatureId) {
		if (isBatchViewShown())
			return;
		SignatureInfo signatureInfo = documentController.findSignature(signatureId);
		documentView.updateInfo(signatureInfo);
	}

	/**
	 * Chooses the dialog from the runtime type of the document info; any other type, or null info,
	 * shows nothing. It needs a loaded document, since getDocument() is dereferenced.
	 */
	void showDocumentProperties() {
		SignableDocInfo info = documentController.getDocument().getInfo();
		if (info != null) {
			if (info instanceof EdocDocProperties) {
				PropertiesDialog.showDialog(this.getStage(), (EdocDocProperties) info);
			} else
				if (info instanceof Edoc2DocProperties) {
					DocumentPropertiesContainer.show(this.getStage(), (Edoc2DocProperties) info);
				}
				else if (info instanceof PdfDocInfo) {
					PdfDocumentDialog.show(this.getStage(), (PdfDocInfo) info);
				}
		}
	}

	/**
	 * The Edoc2 and PDF dialogs also receive the stored validation result for the same signature
	 * id; a null lookup shows no dialog.
	 */
	void showSignatureDetails(String signatureId) {
		SignatureInfo signatureInfo = documentController.findSignature(signatureId);
		if (signatureInfo != null) {
			if (signatureInfo instanceof EdocSignatureInfo) {
				SignatureDetailsDialog.show(this.getStage(), (EdocSignatureInfo) signatureInfo);
			}
			else if (signatureInfo instanceof Edoc2SignatureInfo) {
				SignatureDetailsContainer.show(this.getStage(), (Edoc2SignatureInfo) signatureInfo,
						this.signatureController.getSignatureResult(signatureId));
			}
			else if (signatureInfo instanceof PdfSignatureInfo) {
				PdfSignatureDialog.show(getStage(), (PdfSignatureInfo) signatureInfo,
						this.signatureController.getSignatureResult(signatureId));
			}
		}

	}

	/**
	 * Both flags true means a full refresh: only then are the menus and toolbar rebuilt. The
	 * status bar, the enabled states and the window title update on every call.
	 */
	void handleDocChanged(SignableDoc doc, boolean showFiles, boolean showSignatures) {
		LOGGER.debug("handleDocChanged: files=" + showFiles + ", signatures=" + showSignatures);
		if (doc instanceof BatchSignableDoc) {
			contentPane.setCenter(batchView);
			batchView.applyDocument(doc, showFiles, showSignatures);
		}
		else {
			contentPane.setCenter(documentView);
			documentView.updateSignature(doc, showFiles, showSignatures);
		}
		if (showFiles && showSignatures) {
			menuBar.refreshMenus(doc);
			toolBar.updateItems(doc);
		}
		statusBar.updateStatus(doc, documentController.isModified());
		updateControls();
		// A null doc clears the validation results. Otherwise, when showSignatures is set,
		// skipNextValidation is called first. Then validateDocument(false, true) runs, but only if
		// the doc has at least one signature and showFiles is also set.
		if (doc == null) {
			signatureController.clearResults();
		}
		else if (showSignatures) {
			signatureController.skipNextValidation();
			if ((doc.getSignatureCount() > 0) && showFiles) {
				signatureController.validateDocument(false, true);
			}
		}
		app.updateTitle();
	}

	void refreshSignature() {
		if (isBatchViewShown())
			return;
		documentView.refreshSignature();
	}

	/**
	 * Reads the controller's current document rather than the doc given to handleDocChanged, and
	 * only toggles disable flags; whether menu items are present is decided by
	 * MainMenuBar.refreshMenus.
	 */
	private void updateControls() {
		SignableDoc doc = documentController.getDocument();
		boolean hasFiles = (doc != null) && doc.hasPendingFiles();
		boolean supportsSignatures = (doc != null) && doc.supportsSignatures();
		boolean savable = (doc != null) && doc.isSavable();
		boolean hasDocument = (doc != null) && doc.isPending();

		boolean allowSC = ((doc != null) && doc.hasPendingFiles());

		// External-card signing needs pending files, and for the two edoc container types it also
		// needs the pro edition. For example, a pending Edoc2 document in the standard edition
		// gets signScItem disabled, while a pending doc of any other type keeps it enabled.
		if (allowSC && ((doc instanceof EdocSignableDoc) || (doc instanceof Edoc2SignableDoc))) {
			allowSC = AppPreferences.isProEdition();
		}

		boolean modified = documentController.isModified();
		// Save needs a savable and modified document; save-as needs only a savable one.
		boolean allowSave = (savable && modified);
		this.menuBar.saveItem.setDisable(!allowSave);
		this.menuBar.saveAsItem.setDisable(!savable);
		this.menuBar.showInFileBrowserItem.setDisable(documentController.getFile() == null);
		this.toolBar.saveButton.setDisable(!allowSave);

		this.toolBar.cardButton.setDisable(!hasFiles);
		this.toolBar.mailButton.setDisable(!hasDocument);

		// sign
		this.menuBar.signItem.setDisable(!hasFiles);
		this.menuBar.signScItem.setDisable(!allowSC);
		// validate
		this.toolBar.validateButton.setDisable(!supportsSignatures);
		this.menuBar.validateItem.setDisable(!supportsSignatures);
		// ////////////////////////////
		// BUTTON ENABLING
		// ////////////////////////////
		List<File> fileList = (doc != null) ? doc.getFiles() : null;
		boolean hasContainer = CommandLineFileHandler.isNotEmpty(fileList);
		this.toolBar.edocButton.setDisable(!hasContainer);
		this.toolBar.asiceButton.setDisable(!CommandLineFileHandler.hasFiles(fileList));
		this.toolBar.pdfButton.setDisable(!CommandLineFileHandler.isSinglePdf(fileList));
		this.toolBar.copyButton.setDisable(!CommandLineFileHandler.hasMultiple(fileList));

	}

	/**
	 * Keeps one accessor per panel. The first call creates it with the given callback, and later
	 * calls return the same instance, replacing its callback only when a non-null one is passed.
	 * The lock is shared with closePanel, which clears the same field.
	 */
	@Override
	public CardAccessor createAccessor(CardAccessorCallback callback) {
		synchronized (this) {
			if (cardAccessor == null) {
				cardAccessor = CardAccessor.getInstance(callback);
			}
			else if (callback != null) {
				cardAccessor.setCardAccessorCallback(callback);
			}
			return cardAccessor;
		}
	}

	protected boolean closePanel() {
		LOGGER.debug("closePanel");
		// Closing stops and returns false if a child pane is invalid or the document controller
		// refuses. Only after both checks pass is the card accessor reset and dropped, so a later
		// createAccessor builds a new one.
		if (!confirmChildrenClose()) {
			return false;
		}
		if (!documentController.canClose()) {
			return false;
		}
		synchronized (this) {
			if (cardAccessor != null) {
				cardAccessor.reset();
				cardAccessor = null;
				System.gc();
			}
		}
		return true;
	}

	@Override
	public boolean canAdd() {
		SignableDoc doc = documentController.getDocument();
		return (doc != null) && doc.canAddFiles();
	}

	@Override
	public boolean canRemove() {
		SignableDoc doc = documentController.getDocument();
		return (doc != null) && doc.canRemoveFiles();
	}

	@Override
	public boolean canExport() {
		SignableDoc doc = documentController.getDocument();
		return (doc != null) && doc.hasContent();
	}

	@Override
	public void addFiles(List<File> files) {
		// Added files go through the same handler used for command-line arguments.
		CommandLineFileHandler.handleArguments(getApp(), null, files);
	}

	@Override
	public boolean showExport() {
		return true;
	}

	@Override
	public void openItem(String key) {
		documentController.openFileCopy(key);
	}

	@Override
	public File resolveFile(String fileName) {
		SignableDoc document = documentController.getDocument();
		return (document != null) ? document.getFile(fileName) : null;
	}

	/**
	 * Resolves the selected name to its source file and its file to sign. A failure there is
	 * logged, and the preview is still shown with whatever was resolved, possibly nulls. A null
	 * name or no document gives a preview with all three values null.
	 */
	@Override
	public void itemSelected(String file) {
		if (isBatchViewShown())
			return;
		File sourceFile = null;
		File fileToSign = null;
		SignableFileInfo fileInfo = null;
		SignableDoc document = this.documentController.getDocument();
		if ((file != null) && (document != null)) {
			fileInfo = document.getFileInfo(file);
			try {
				sourceFile = document.getFile(file);
				fileToSign = document.getFileByName(file);
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		documentView.showPreview(fileInfo, sourceFile, fileToSign);
	}

}
