/*
 * Lays out the batch-signing view as a three-pane split: the source file list, a settings column
 * (output directory, overwrite option, single/batch mode and signer parameters) and a list of
 * produced files. The selection is read from the host's current document, but only when that
 * document is a BatchSignableDoc. updateSelection decides whether batch PDF mode is possible and
 * refreshes the parameters panel using a short-lived probe document. startBatchSigning checks the
 * input, fills SignOptions and runs a BatchSignTask with a progress panel added to the host; the
 * task reports back through onResult, onComplete and onCancel. The placement callbacks open a
 * position panel on the first selected file and pass the chosen visual signature to the parameters
 * panel.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocUtils;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.pdf.PositionListener;
import lv.synerix.signanywhere.pdf.SignaturePositionPanel;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.dialog.ClickTooltip;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.util.FileUtils;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Batch signing panel. Manages the signing panel display, parameter collection and
 * batch task execution.
 */
public final class BatchPanel extends VBox implements EventHandler<ActionEvent>, PositionListener, BatchTaskListener {
	
	private static final Logger logger = LogManager.getLogger(BatchPanel.class);
	private static final String ITEM_STYLE_CLASS = "batch-panel-item";
	private static final String LIST_STYLE_CLASS = "batch-panel-listview";
	
	/**
	 * Owning sign panel; it supplies the stage, the current document, the overlay panels and the
	 * card accessors.
	 */
	protected SignPanel host;
	
	private FilePanel sourcePanel;
	private TextField directoryField;
	private Button browseButton;
	private RadioButton singleRadio;
	private RadioButton batchRadio;
	private CheckBox overwriteCheck;
	private SignerParametersPanel parametersPanel;
	/**
	 * First file of the selection as seen by the previous updateSelection call. It is compared by
	 * reference with the new first file to decide whether the parameters panel needs refreshing.
	 */
	private File lastFile = null;

	private BatchResultList resultList;
	private BatchProgressPanel progressPanel;
	private SignaturePositionPanel positionPanel;
	
	/**
	 * Constructs an instance.
	 *
	 * @param host the host sign panel
	 */
	public BatchPanel(final SignPanel host) {
		this.host = host;
		
		sourcePanel = new FilePanel(host);
		sourcePanel.getStyleClass().add(LIST_STYLE_CLASS);
		sourcePanel.setMinWidth(200);
		new FileDropHandler(host).install(sourcePanel.getFileList());
		
		VBox vbox = new VBox();
		vbox.setSpacing(4);
		vbox.setPadding(new Insets(10));
		
		Label label = new Label(LocalizedStrings.getString("BatchPanel.2"));
		label.setMinWidth(Region.USE_PREF_SIZE);
		vbox.getChildren().add(label);
		
		directoryField = new TextField();
		// Read-only: the text is set only by the browse dialog or by applyDocument, which fills in
		// the parent folder of the first file.
		directoryField.setEditable(false);
		browseButton = new Button("...");
		browseButton.setMinWidth(Region.USE_PREF_SIZE);
		browseButton.setOnAction(this);
		HBox hbox = new HBox(4);
		hbox.getChildren().addAll(directoryField, browseButton);
		HBox.setHgrow(directoryField, Priority.ALWAYS);
		vbox.getChildren().add(hbox);

		hbox = new HBox(4);
		overwriteCheck = new CheckBox(LocalizedStrings.getString("BatchPanel.15"));
		// Only the initial state comes from preferences; startBatchSigning reads the live checkbox
		// state when building the options.
		overwriteCheck.setSelected(AppPreferences.isBatchTargetOverwrite());
		hbox.getChildren().add(overwriteCheck);
		label = new Label();
		label.setGraphic(new ImageView(ImageResources.icon16("help.png")));
		label.setTooltip(new ClickTooltip(LocalizedStrings.getString("BatchPanel.16"), label));
		label.setAlignment(Pos.CENTER);
		hbox.getChildren().add(label);
		vbox.getChildren().add(hbox);

		label = new Label(LocalizedStrings.getString("BatchPanel.3"));
		label.setMinWidth(Region.USE_PREF_SIZE);
		vbox.getChildren().add(label);
		VBox.setMargin(label, new Insets(15, 0, 0, 0));
		singleRadio = new RadioButton(LocalizedStrings.getString("BatchPanel.4"));
		singleRadio.setOnAction(this);
		vbox.getChildren().add(singleRadio);
		batchRadio = new RadioButton(LocalizedStrings.getString("BatchPanel.5"));
		batchRadio.setOnAction(this);
		hbox = new HBox(4);
		hbox.getChildren().add(batchRadio);
		label = new Label();
		label.setGraphic(new ImageView(ImageResources.icon16("help.png")));
		label.setTooltip(new ClickTooltip(LocalizedStrings.getString("BatchPanel.7"), label));
		label.setAlignment(Pos.CENTER);
		hbox.getChildren().add(label);
		vbox.getChildren().add(hbox);

		// The group keeps the two radios mutually exclusive. updateSelection still sets both
		// explicitly, because it may also disable the batch radio.
		ToggleGroup toggleGroup = new ToggleGroup();
		toggleGroup.getToggles().addAll(singleRadio, batchRadio);
		
		parametersPanel = new SignerParametersPanel(host.getStage(), this);
		vbox.getChildren().add(parametersPanel);

		VBox vbox2 = new VBox();
		HeaderBox headerBox = new HeaderBox("title-label-bold");
		headerBox.setTitle(LocalizedStrings.getString("BatchPanel.8"));
		vbox2.getChildren().addAll(headerBox, vbox);
		vbox2.getStyleClass().add(LIST_STYLE_CLASS);
		vbox2.setMinWidth(400);
		
		resultList = new BatchResultList(this);
		resultList.getStyleClass().add(LIST_STYLE_CLASS);
		resultList.setMinWidth(200);
		
		SplitPane split = new SplitPane();
		split.setOrientation(Orientation.HORIZONTAL);
		VBox item1 = wrapPanel(sourcePanel);
		VBox item2 = wrapPanel(vbox2);
		VBox item3 = wrapPanel(resultList);
		split.getItems().addAll(item1, item2, item3);
		// With two dividers at 0.3 and 0.7, the source list gets 30% of the width, the settings
		// column 40% and the result list 30%.
		split.setDividerPositions(0.3, 0.7);
		VBox.setVgrow(split, Priority.ALWAYS);
		
		getChildren().add(split);
		
		// Created once and reused for every run; it is added to the host only while a task is
		// running.
		progressPanel = new BatchProgressPanel(LocalizedStrings.getString("BatchPanel.0"));
		positionPanel = new SignaturePositionPanel(this);
	}
	
	private VBox wrapPanel(final Node child) {
		VBox vbox = new VBox(child);
		vbox.getStyleClass().add(ITEM_STYLE_CLASS);
		VBox.setVgrow(child, Priority.ALWAYS);
		return vbox;
	}
	
	private String getTitle() {
		return LocalizedStrings.getString("BatchPanel.9");
	}
	
	/**
	 * Radio clicks pass force=true, so the parameters panel is refreshed for the chosen mode even
	 * when the selection has not changed.
	 */
	public void onAction(ActionEvent e) {
		final Object source = e.getSource();
		if (source == browseButton) {
			chooseDirectory();
		} else if (source == singleRadio) {
			updateSelection(false, true);
		} else if (source == batchRadio) {
			updateSelection(true, true);
		}
	}
	
	/**
	 * Returns the chosen directory, or null when the dialog is cancelled or the result is not a
	 * directory; only a valid choice updates the field and the stored preference.
	 */
	private File chooseDirectory() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(LocalizedStrings.getString("BatchPanel.10"));
		FileDialogs.applyInitialDirectory(chooser, null, AppPreferences.getDirBatchTarget());
		File file = chooser.showDialog(host.getStage());
		if (file != null && file.isDirectory()) {
			AppPreferences.setDirBatchTarget(file.getPath());
			directoryField.setText(file.getAbsolutePath());
			return file;
		}
		return null;
	}
	
	/**
	 * With display and mainDoc both true the document replaces the source list; with display alone
	 * the list is refreshed in place; otherwise only the button states change. The selection is
	 * then re-evaluated in the current mode without forcing a refresh.
	 */
	void applyDocument(final SignableDoc document, final boolean display, final boolean mainDoc) {
		if (display && mainDoc) {
			sourcePanel.setDocument(document);
		} else if (display) {
			sourcePanel.setDocumentRefreshing(document, false);
		}
		sourcePanel.updateButtonStates();
		updateSelection(batchRadio.isSelected(), false);
		// The directory is filled in only while the field is blank, so a folder the user picked is
		// kept. Example: selecting /docs/a.pdf first sets the field to /docs.
		if (display && directoryField.getText().isBlank()) {
			 List<File> files = (document != null) ? document.getFiles() : null;
			 if (files != null && files.size() > 0) {
				 directoryField.setText(files.get(0).getParent());
			 }
		}
	}

	/**
	 * Works out which modes the selection allows. Example: with three PDFs, preferBatch true,
	 * force false and an unchanged first file, no refresh happens and batch stays selected. If one
	 * file is not a PDF, allPdf is false, so the parameters are refreshed with a default document,
	 * the batch radio is disabled and single mode is selected.
	 */
	private void updateSelection(final boolean preferBatch, final boolean force) {
		// get first file from selected
		File file = null;
		boolean allPdf = false;
		List<File> files = getSelectedFiles();
		if (files != null && files.size() != 0) {
			file = files.get(0);
			allPdf = CommandLineFileHandler.allPdf(files);
		}

		// refresh signer parameters when forced, on a new selection or when batch mode is preferred but not possible
		boolean updateSelectionInfo = force || file != lastFile || preferBatch && !allPdf;
		if (updateSelectionInfo) {
			SignableDoc activeDoc = null;
			try {
				// check the selected file format for batch mode
				if (preferBatch && allPdf) {
					try {
						activeDoc = PdfSignableDocument.open(file);
					} catch (Exception e) {
						logger.warn(e.getMessage());
						String error = ErrorReport.messageOf(e);
						String fileName = BatchSignableDoc.getFileName(file);
						sourcePanel.getFileList().applyWarnings(Collections.singletonMap(fileName, error));
						allPdf = false;
					}
				}
				// if single file mode or selection is not supported in batch mode create default document
				if (activeDoc == null) {
					// Used for single mode, for mixed selections and after a failed PDF open.
					activeDoc = SignableDocUtils.createDocByVersion("2.0", false);
				}

				parametersPanel.updateFor(activeDoc, true);
			} catch (Throwable e) {
				logger.warn(e.getMessage(), e);
				parametersPanel.updateFor(null, true);
			} finally {
				// The probe only configures the panel and is closed on every path.
				SignableDoc.closeQuietly(activeDoc);
			}
		}
		// Updated even when no refresh ran, so the next call compares against the current first
		// file.
		lastFile = file;
		
		// determine the selected mode
		boolean batch = preferBatch && allPdf;
		batchRadio.setSelected(batch);
		// Batch mode stays available only while every selected file is a PDF; an empty selection
		// leaves allPdf false.
		batchRadio.setDisable(!allPdf);
		singleRadio.setSelected(!batch);
	}

	/**
	 * Returns null unless the host document is a BatchSignableDoc; every caller treats null the
	 * same as an empty list.
	 */
	private List<File> getSelectedFiles() {
		SignableDoc doc = host.getDocumentController().getDocument();
		if (doc instanceof BatchSignableDoc) {
			return doc.getFiles();
		}
		
		return null;
	}
	
	/**
	 * Runs three checks in order (some files are selected, batch mode has only PDFs, a writable
	 * output directory), showing a message and stopping at the first one that fails.
	 */
	public void startBatchSigning(final SignatureFlow flow) {
		List<File> files = getSelectedFiles();
		
		if (files == null || files.size() == 0) {
			MessageDialog.showMessage(host.getStage(), getTitle(), LocalizedStrings.getString("BatchPanel.11"), 3, 1);
			
		} else if (batchRadio.isSelected() && !CommandLineFileHandler.allPdf(files)) {
			MessageDialog.showMessage(host.getStage(), getTitle(), LocalizedStrings.getString("BatchPanel.12"), 3, 1);
			
		} else {
			String dirName = directoryField.getText();
			File directory = (dirName != null) ? new File(dirName) : null;
			if (directory == null || !directory.isDirectory() || !FileUtils.hasWritePermission(directory)) {
				MessageDialog.showMessage(host.getStage(), getTitle(), LocalizedStrings.getString("BatchPanel.13"), 3, 1);
				
			} else {
				// Batch mode produces signed PDFs; single mode uses Edoc2SignableDoc as the target
				// document class.
				Class<? extends SignableDoc> batchClass = (batchRadio.isSelected()) ? PdfSignableDocument.class : Edoc2SignableDoc.class;
				SignOptions options = parametersPanel.collectParameters(batchClass);
				// A null result from collectParameters means nothing is started.
				if (options != null) {
					options.setDocumentClass(batchClass);
					options.setOutputFile(directory);
					options.setOutputName(null);
					options.setInputFiles(files);
					options.setOverwriteExisting(overwriteCheck.isSelected());

					BatchSignTask task = new BatchSignTask(host, this, options, flow);
					// The panel is added before the task is bound and run; onComplete unbinds it
					// and removes it again.
					host.addPanel(progressPanel);
					progressPanel.bindTask(task);
					task.executeAndWait();
				}
			}
		}
	}
	
	@Override
	public void onResult(final ResultLog results) {
		// drop processed files from the batch document and refresh the sign panel
		SignableDoc doc = host.getDocumentController().getDocument();
		if (doc instanceof BatchSignableDoc) {
			((BatchSignableDoc)doc).removeFiles(results.getFileNames());
		}
		host.handleDocChanged(doc, true, false);
		
		// add newly signed files to the list
		resultList.addResultFiles(results.getFiles());
		
		// update error messages into source list
		Map<String, String> errorMessages = results.getErrorMessages();
		if (errorMessages != null && errorMessages.size() != 0) {
			sourcePanel.getFileList().applyWarnings(errorMessages);
			MessageDialog.showMessage(host.getStage(), getTitle(), LocalizedStrings.getString("BatchPanel.14"), 3, 1);
		}
	}
	
	@Override
	public void onComplete() {
		progressPanel.unbindTask();
		host.removePanel(progressPanel);
	}
	
	@Override
	public void onCancel() {
		singleRadio.setSelected(true);		
	}
	
	@Override
	public Stage getStage() {
		return host.getStage();
	}
	
	@Override
	public CardAccessor createAccessor(final CardAccessorCallback callback) {
		return host.createAccessor(callback);
	}
	
	@Override
	public synchronized void placementChosen(final PlacementRequest request) {
		if (request != null) {
			File file = null;
			List<PdfPageProperties> pageProperties = null;
			List<File> files = getSelectedFiles();
			if (files != null && files.size() != 0) {
				file = files.get(0);
				
				PdfSignableDocument doc = null;
				try {
					doc = PdfSignableDocument.open(file);
					pageProperties = doc.getPageProperties();
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
					file = null;
				} finally {
					SignableDoc.closeQuietly(doc);
				}
			}
			
			host.addPanel(positionPanel.obtainPane(true));
			positionPanel.configurePosition(file, pageProperties, request);
		
		} else {
			host.removePanel(positionPanel.obtainPane(false));
			positionPanel.releaseFile();
		}
	}

	@Override
	public void signatureChosen(final PdfVisualSignature visual) {
		List<File> files = getSelectedFiles();
		if (files != null && files.size() != 0) {
			PdfSignableDocument doc = null;
			try {
				doc = PdfSignableDocument.open(files.get(0));
				parametersPanel.setPdfVisualSignature(doc, visual);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			} finally {
				SignableDoc.closeQuietly(doc);
			}
		}
		placementChosen((PlacementRequest) null);
	}

	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}
}
