/*
 * Holds the document open in a SignPanel, its backing file and the unsaved-changes flag. It runs
 * each document operation (new, open, add, remove or export files, save, sign, close) as a
 * NestedLoopTask created here. Every operation except sign uses executeAndWait; sign uses
 * executeAsync. Opening first calls canClose, which may ask the user to save, then runs
 * CloseDocumentTask and resets the fields. The UI learns about changes through
 * controller.handleDocChanged. The document field is visible to the package, and CloseDocumentTask
 * reads it directly.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import lv.eparaksts.conf.ConfigManager;
import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;
import lv.synerix.signable.SignableDocUtils;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signable.TemplateSignableDoc;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dokumenta apstrādātājs.
 *
 */
public final class DocumentHandler {
	
  static final Logger LOG = LogManager.getLogger(DocumentHandler.class);
	
	SignPanel controller;
	
	SignableDoc document;
	
	File file;

	/**
	 * Through setModified this is kept false for any document that cannot be saved.
	 */
	private boolean modified = false;

	static int documentCounter = 0;
	
	DocumentHandler(SignPanel controller) {
	  this.controller = controller;
	}
	
	/**
	 * Appended to the display name of a document without a file, but only when it is non-zero.
	 */
	int documentNumber = 0;
	
	public SignableDoc getDocument() {
		return this.document;
	}
	
  public File getFile() {
    return this.file;
  }
	
	public String getDisplayName() {		
		// With a file, the result is the file name plus the modified suffix, plus the read-only
		// suffix when the file cannot be written. Without a file, it is the type label, replaced
		// by the template or batch label where that applies, then " 2" when documentNumber is 2,
		// then the modified suffix. With neither a file nor a document, it returns null.
		String modifiedSuffix = modified ? (" " + LocalizedStrings.getString("DocHandler.2")) : "";
		if (file != null) {
		  String readOnlySuffix = file.canWrite() ? "" : (" " + LocalizedStrings.getString("DocHandler.13"));
			return file.getName() + modifiedSuffix + readOnlySuffix;
		}		
		if (document != null) {
			String docType = document.getType().name();
			if (document instanceof TemplateSignableDoc) {
				docType = LocalizedStrings.getString("DocHandler.6");
			}

			String fileLabel = MessageFormat.format(LocalizedStrings.getString("DocHandler.0"), docType);
			if (document instanceof BatchSignableDoc) {
			  fileLabel = LocalizedStrings.getString("DocHandler.7");
			}
			
			return fileLabel + (documentNumber == 0 ? "" : (" " + documentNumber)) + modifiedSuffix;
		}		
		return null;
	}

	public boolean isModified() {
		return modified;
	}
	
	void setModified(boolean modified) {
	  // A document that cannot be saved never counts as modified. With no document, the flag is
	  // kept as given.
	  if (modified && document != null && !document.isSavable()) {
	     modified = false;
	  }
	  this.modified = modified;
	}

	/**
	 * Tukš dokuments.
	 * @return <i>true</i>, ja dokuments jauns un nesaglabāts.
	 */
	public boolean isNew() {
	  synchronized (this) {
	    return document == null && !modified;
	  }
	}
	
	public File getSignableFile() {
		if (file != null && document != null) {
		  SignableDocType documentType = document.getType();
		  // EDOC and ASICE documents get the document's extension added to the file. The exception
		  // is an ASICE document whose file is already an ASiC file. Every other type returns the
		  // file unchanged.
		  if (SignableDocType.EDOC.equals(documentType) || SignableDocType.ASICE.equals(documentType)) {
		    boolean fileIsAsic = SignableDocUtils.isAsicFile(file);
		    if (!(fileIsAsic && SignableDocType.ASICE.equals(documentType))) {
		      return FileUtils.ensureExtension(file, document.getFileExtension());
		    }
		  }
		}
		return file;
	}
	
	public File getPrimaryFile() {
	  File signableFile = getSignableFile();
	  // With no backing file, the name is built from the first embedded file, in the same
	  // directory as that entry.
	  if (signableFile == null) {
	    try {
	      //primary fails saglabājas tajā pašā direktorijā
	      if (document == null || document.getFileInfos().isEmpty()) {
	        return signableFile;
	      }
	      
	      // For example, a first entry named report.pdf found in directory D gives D/report.pdf
	      // with the document's extension ensured. If the entry cannot be located, the parent is
	      // null and the path is relative. Errors are logged and null is returned.
	      SignableFileInfo fileInfo = document.getFileInfos().get(0);
	      File fileByName = document.getFileByName(fileInfo.getId());
	      File directory = fileByName != null ? fileByName.getParentFile() : null;
	      return FileUtils.ensureExtension(new File(directory, fileInfo.getFileName()), document.getFileExtension());
	    } catch (Exception e) {
	      LOG.error(e.getMessage(), e);
	    }
	  }
	  return signableFile;
	}
	
	/**
	 * Pārbauda dokumenta gatavību aizvēršanai.
	 * Ja dokumentam ir nesaglabātas izmaiņas, jautā lietotājam, ko darīt.
	 * 
	 * @return aizvēršanas rezultāts
	 */
	boolean canClose() {

		// A handler with no document and no changes closes without asking the user or running a
		// task.
		if (isNew()) {
			return true;
		}

		return confirmClose();
	}
	
	private boolean confirmClose() {
		synchronized (this) {

			// Keeps asking while unsaved changes remain on a savable document. Result 2 discards
			// them by clearing the flag. Result 1 saves and then checks the loop condition again,
			// so a failed save asks again. Any other result stops the close and leaves the
			// document open.
			while (modified && document != null && document.isSavable()) {
				String message = MessageFormat.format(
						LocalizedStrings.getString("DocHandler.3"), getDisplayName());

				int b = MessageDialog.showMessage(controller.getStage(), LocalizedStrings.getString("DocHandler.4"), message,
						2, 3);
				switch (b) {
				case 2: {
					setModified(false);
					break;
				}
				case 1: {
					controller.saveDocument(false);
					break;
				}
				default: {
					return false;
				}
				}
			}

			// The content is cleared before the fields are dropped. The whole sequence holds the
			// handler's monitor.
			if (document != null) {
				NestedLoopTask<Void> task = new CloseDocumentTask(this, controller);
				task.executeAndWait();
			}

			resetDocument();

			return true;
		}
	}
	
	private void resetDocument() {
	  synchronized (this) {
	    document = null;
	    file = null;
	    setModified(false);
	    // The preview is released before the controller is told that the document is now null.
	    controller.releasePreview();
	    controller.handleDocChanged(document, true, true);
	  }
	}
	
	void openDocument(final String docType) {
		// Opening stops here if the user cancels the close prompt.
		if (!canClose()) {
			return;
		}	
		
		NestedLoopTask<Void> task = createOpenTask(docType);
		task.executeAndWait();
	}
	
	protected NestedLoopTask<Void> createOpenTask(final String docType) {
		return newOpenTask(docType, false);
	}
	
	protected NestedLoopTask<Void> newOpenTask(final String docType, final boolean asice) {
		return new NewDocumentTask(this, controller, docType, asice);
	}
	
	void openFile(final File file) {
		if (file == null) {
			return;
		}
	
		// When the current document cannot be closed, the file goes to SignAnywhere.openFile with
		// a null first argument and does not replace the current document.
		if (!canClose()) {
			SignAnywhere.openFile(null, file);
		   return;
		}

		NestedLoopTask<Void> openTask = newOpenFileTask(file, true);
		openTask.executeAndWait();
	}
	
	protected NestedLoopTask<Void> newOpenFileTask(final File file, final boolean embedded) {
		// Whether the file is detected as ASiC decides how the open task treats it.
		return newFileTask(file, SignableDocUtils.isAsicFile(file), embedded);
	}
	
	protected NestedLoopTask<Void> newFileTask(final File file, final boolean isAsice, final boolean embedded) {
		return new OpenFileTask(this, controller, file, isAsice, embedded);
	}

	void openFiles(final List<File> files) {
		NestedLoopTask<TaskResult> task = newFilesTask(files);
		task.executeAndWait();
	}
	
	protected NestedLoopTask<TaskResult> newFilesTask(final List<File> files) {
		return new AddFilesTask(this, controller, files);
	}
	
	void removeFiles(final List<InspectorItem> items) {
		NestedLoopTask<?> task = new RemoveFilesTask(this, controller, items);		
		task.executeAndWait();
	}

	void exportFiles(final List<InspectorItem> items, final File dir) {
		NestedLoopTask<?> task = new ExportFilesTask(this, controller, items, dir);
		task.executeAndWait();
	}
	
	void openFileCopy(String fileId) {
	  if (fileId == null || !document.hasContent()) {
			return;
		}

	  try {
	    File tmpDir = AppDirectories.getAppTemp(true, true);

	    // The copy is exported into an application temp directory and marked read-only before it
	    // is handed to the system's default application. Errors are logged and shown in an error
	    // dialog.
	    File exportFile = document.exportFile(fileId, tmpDir);
	    
	    exportFile.setReadOnly();
	    SystemUtils.openFileWithApplication(exportFile, null);
	    
	  } catch (Exception e) {
	    LOG.error(e.getMessage(), e);
	    ErrorReportDialog.showError(controller.getStage(), LocalizedStrings.getString("EDOCContainer.95"), e);
	  }
	}
	
	final void showValidationErrors(final TaskResult result, final String skippedTitle, 
			final String errorTitle, final boolean modified) {
		// Names are joined with CRLF. For example, skipped entries a.pdf and b.pdf give
		// "a.pdf\r\nb.pdf".
		if (!result.skipped.isEmpty()) {
			String message = "";
			for (String file : result.skipped) {
				message += (message.length() == 0 ? "" : "\r\n") + file;
			}
			MessageDialog.showDetailedMessage(this.controller.getStage(), LocalizedStrings.getString("DocHandler.18"),
					skippedTitle, message, 3, 1);
		}
		if (!result.errors.isEmpty()) {
			String message = "";
			for (String file : result.errors) {
				message += (message.length() == 0 ? "" : "\r\n") + file;
			}
			MessageDialog.showDetailedMessage(this.controller.getStage(), LocalizedStrings.getString("DocHandler.22"),
					errorTitle, message, 4, 1);
		}
		// The modified flag is set and the controller is notified only when at least one entry
		// changed.
		if (!result.changed.isEmpty()) {
			setModified(modified);
			controller.handleDocChanged(this.document, true, false);
		}
	}
	
	void sign(SignOptions options, SignatureFlow signatureFlow) {
	    // multiSignature is true when the document already has a signature. It is passed to
	    // SmartCardCallback together with the document class and the timestamp option.
	    boolean multiSignature = document.getSignatureCount() != 0;
	    Class<? extends SignableDoc> docClass = document.getClass();
	    SmartCardCallback cardCallback = new SmartCardCallback(controller, docClass, multiSignature, options.isTimestamped());
	    
	    int maxReferences = ConfigManager.getXmlSecurityMaxReferences();
	    
	    // Only Edoc2 documents are limited by the configured XML security reference maximum. When
	    // a document has more files than that, a message is shown and no signing task starts.
	    if (document instanceof Edoc2SignableDoc && document.getFileCount() > maxReferences) {
            String message = MessageFormat.format(LocalizedStrings.getString("DocHandler.15"), maxReferences);
        MessageDialog.showMessageWithDetails(controller.getStage(), SignAnywhere.getTitle(),
              LocalizedStrings.getString("DocHandler.14"),
                  message, 3, 1);
          
          return;
    }
	    
	    NestedLoopTask<?> task = new SignTask(this, controller, cardCallback, signatureFlow, options);
	    // The task runs asynchronously, so sign returns before signing finishes, unlike the other
	    // operations here.
	    task.executeAsync();
	}
	
	void saveFile(final File file) {
		if (file == null) {
			return;
		}		
		NestedLoopTask<?> task = new SaveFileTask(this, controller, file);
		task.executeAndWait();
	}
	
	SignatureInfo findSignature(final String sigId) {
		if (sigId != null && document != null) {
			return document.getSignature(sigId);
		}
		return null;
	}
	
	void markLegacyVersion(SignableDoc document) {
	    // Only Edoc2 documents with version "2.0" get the localized display name. The argument may
	    // be a different document from the one this handler holds.
	    if (document instanceof Edoc2SignableDoc && "2.0".equals(document.getVersion())) {
	      ((Edoc2SignableDoc) document).setDisplayName(LocalizedStrings.getString("DocHandler.5"));
	    }
	}
}
