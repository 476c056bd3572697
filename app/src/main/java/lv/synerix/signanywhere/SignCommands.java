package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocUtils;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signanywhere.dialog.MessageDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The command-line actions -sign, -signpdf and -export, done as the same actions from the window.
 */
final class SignCommands {

	private static final Logger LOG = LogManager.getLogger(SignCommands.class);

	private SignCommands() {
	}

	/**
	 * As the start page's edoc button: a single container opens as it is, other files go into a
	 * new container.
	 */
	static void signFiles(List<File> files) {
		if (CommandLineFileHandler.isSingleSignable(files, false)) {
			SignAnywhere.openFile(null, files.get(0));
		} else if (CommandLineFileHandler.isNotEmpty(files)) {
			SignAnywhere.createDocumentWithFiles(null, "2.0", files);
		}
		exitIfNoWindow();
	}

	/**
	 * As the start page's pdf button: each PDF opens for signing.
	 */
	static void signPdfFiles(List<File> files) {
		for (File file : files) {
			if (PdfSignableDocument.isPdfFile(file)) {
				SignAnywhere.openFile(null, file);
			}
		}
		exitIfNoWindow();
	}

	/**
	 * As the export of a document's files: the files of each container go to a chosen folder.
	 * Started with no window open, it asks for the licence first, as the first window does.
	 */
	static void exportFiles(List<File> files) {
		if (!AppFrame.hasFrames()) {
			LicenseDialog.showIfChanged(null);
		}
		export(files);
		exitIfNoWindow();
	}

	/**
	 * A command that leaves no window open ends the program, as there is nothing left to close.
	 */
	private static void exitIfNoWindow() {
		if (!AppFrame.hasFrames()) {
			SignAnywhere.exit();
		}
	}

	private static void export(List<File> files) {
		if (!CommandLineFileHandler.isNotEmpty(files)) {
			return;
		}
		File directory = FileDialogs.chooseDirectory(null, LocalizedStrings.getString("EDOCContainer.141"));
		if (directory == null) {
			return;
		}
		for (File file : files) {
			SignableDoc doc = null;
			try {
				doc = SignableDocUtils.openDoc(file, SignableDocUtils.isAsicFile(file));
				for (SignableFileInfo info : doc.getFileInfos()) {
					doc.exportFile(info.getId(), directory);
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				ErrorReportDialog.showError(null, LocalizedStrings.getString("DocHandler.12"), e);
				return;
			} finally {
				SignableDoc.closeQuietly(doc);
			}
		}
		MessageDialog.showDetailedMessage(null, LocalizedStrings.getString("EDOCContainer.91"),
				LocalizedStrings.getString("EDOCContainer.90"), null, 1, 1);
	}
}
