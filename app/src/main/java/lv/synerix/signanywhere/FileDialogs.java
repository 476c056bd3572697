/*
 * Wraps JavaFX file and directory choosers so that each one remembers a folder for its purpose.
 * Each public method seeds its chooser's starting folder from a stored preference, shows the modal
 * dialog, and on a valid result writes the chosen folder back. The attachment and directory
 * pickers share one stored directory, open and save share another, and images use a third. The
 * starting folder comes from resolveInitialDirectory, which prefers a given file's folder over the
 * stored path and drops any candidate whose canonical path cannot be computed. The apply helpers
 * then set it only if it is an existing directory.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import lv.synerix.signable.SignableDocType;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File and directory choosers seeded from the last used directories, which are stored in
 * {@link AppPreferences}. Each dialog returns {@code null} on cancel.
 */
final class FileDialogs {
	private static final Logger logger = LogManager.getLogger(FileDialogs.class);

	/**
	 * Filters are shared static instances reused by every chooser; each pairs a display label with
	 * glob patterns.
	 */
	private static final FileChooser.ExtensionFilter documentFilter = new FileChooser.ExtensionFilter("Document Files (*.edoc, *.pdf, *.bdoc, *.asice)", new String[]{"*.edoc", "*.pdf", "*.bdoc", "*.asice"});

	private static final FileChooser.ExtensionFilter pdfFilter = new FileChooser.ExtensionFilter("PDF Files (*.pdf)", new String[]{"*.pdf"});

	private static final FileChooser.ExtensionFilter edocFilter = new FileChooser.ExtensionFilter("EDOC Files (*.edoc)", new String[]{"*.edoc"});

	private static final FileChooser.ExtensionFilter bdocFilter = new FileChooser.ExtensionFilter("BDOC Files (*.bdoc)", new String[]{"*.bdoc"});

	private static final FileChooser.ExtensionFilter asiceFilter = new FileChooser.ExtensionFilter("ASiC-E Files (*.asice)", new String[]{"*.asice"});

	private static final FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter("Image Files (*.gif, *.jpg, *.png)", new String[]{"*.gif", "*.jpg", "*.png"});

	/** Multi-file open chooser; remembers the chosen dir; null on cancel. */
	public static List<File> chooseOpenFiles(Stage stage, String title) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(title);
		// No file is given here, so the stored attachment directory is the only candidate for the
		// starting folder.
		applyInitialDirectory(fileChooser, null, AppPreferences.getDirAttachment());

		List<File> files = fileChooser.showOpenMultipleDialog(stage);
		// A cancelled dialog gives null, and an empty selection is also mapped to null, so callers
		// test a single condition.
		if (files == null || files.isEmpty()) {
			return null;
		}

		// Only the first file's parent is remembered, as the next starting folder for both the
		// attachment and directory choosers.
		AppPreferences.setDirAttachment(files.get(0).getParent());
		return files;
	}

	/** Directory chooser; remembers the chosen dir; null on cancel. */
	public static File chooseDirectory(Stage stage, String title) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle(title);
		applyInitialDirectory(dirChooser, null, AppPreferences.getDirAttachment());
		File file = dirChooser.showDialog(stage);
		// The isDirectory check also rejects a path that does not exist, which then returns null
		// just like a cancel.
		if (file != null && file.isDirectory()) {
			// The chosen directory itself, not its parent, becomes the next starting folder.
			AppPreferences.setDirAttachment(file.getPath());
			return file;
		}
		return null;
	}

	/** Single-file open chooser (document filters); remembers the chosen dir; null on cancel. */
	public static File chooseOpenFile(Stage stage) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LocalizedStrings.getString("FileChooserDialog.0"));
		applyInitialDirectory(fileChooser, null, AppPreferences.getDirOpen());
		// The combined document filter is added first, followed by one filter for each single
		// type.
		fileChooser.getExtensionFilters().addAll(documentFilter, edocFilter, pdfFilter, bdocFilter, asiceFilter);
		File file = fileChooser.showOpenDialog(stage);
		logger.debug("openFile: " + file);
		// isFile rejects a missing path or a directory, and that result is treated like a cancel.
		if (file != null && file.isFile()) {
			AppPreferences.setDirOpen(file.getParent());
			return file;
		}
		return null;
	}

	/**
	 * Save chooser whose filter set depends on the doc type, seeded from {@code defaultFile}'s
	 * directory/name. Returns the file with its extension ensured to the selected filter. null on cancel.
	 */
	public static File chooseSaveFile(Stage stage, File defaultFile, SignableDocType docType) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(LocalizedStrings.getString("FileChooserDialog.9"));
		// defaultFile wins over the stored open directory: for example, defaultFile /docs/a.edoc
		// starts the dialog in /docs, while a null defaultFile falls back to the stored path.
		applyInitialDirectory(fileChooser, defaultFile, AppPreferences.getDirOpen());
		applyInitialFileName(fileChooser, defaultFile);
		// EDOC documents may be saved as either EDOC or ASiC-E. A doc type not matched here,
		// including null, gets no filter at all.
		if (SignableDocType.EDOC.equals(docType)) {
			fileChooser.getExtensionFilters().add(edocFilter);
			fileChooser.getExtensionFilters().add(asiceFilter);
		} else if (SignableDocType.PDF.equals(docType)) {
			fileChooser.getExtensionFilters().add(pdfFilter);
		} else if (SignableDocType.ASICE.equals(docType)) {
			fileChooser.getExtensionFilters().add(asiceFilter);
		}

		File file = fileChooser.showSaveDialog(stage);
		logger.debug("saveFile: " + file);
		// Unlike the open choosers, there is no existence check, because a save target need not
		// exist yet.
		if (file != null) {
			AppPreferences.setDirOpen(file.getParent());
			FileChooser.ExtensionFilter filter = fileChooser.getSelectedExtensionFilter();
			// ensureExtension receives the selected filter's glob patterns, or null when no filter
			// is selected, as for a doc type that added none.
			return FileUtils.ensureExtension(file, (filter != null) ? filter.getExtensions() : null);
		}
		return null;
	}

	/** gif/jpg/png picker; remembers the chosen dir; null on cancel. */
	public static File chooseImageFile(Stage stage) {
		FileChooser imageChooser = new FileChooser();
		imageChooser.setTitle(LocalizedStrings.getString("FileChooserDialog.2"));
		applyInitialDirectory(imageChooser, null, AppPreferences.getDirImage());
		imageChooser.getExtensionFilters().addAll(imageFilter);
		File image = imageChooser.showOpenDialog(stage);
		logger.debug("openImage: " + image);
		if (image != null && image.isFile()) {
			AppPreferences.setDirImage(image.getParent());
			return image;
		}
		return null;
	}

	/**
	 * There are two overloads because FileChooser and DirectoryChooser share no common setter
	 * type. Both leave the platform default in place when the resolved folder is missing.
	 */
	static void applyInitialDirectory(FileChooser fileChooser, File initialFile, String defaultDir) {
		File dir = resolveInitialDirectory(initialFile, defaultDir);
		if (dir != null && dir.isDirectory()) {
			fileChooser.setInitialDirectory(dir);
		}
	}
	static void applyInitialDirectory(DirectoryChooser dirChooser, File initialFile, String defaultDir) {
		File dir = resolveInitialDirectory(initialFile, defaultDir);
		if (dir != null && dir.isDirectory()) {
			dirChooser.setInitialDirectory(dir);
		}
	}
	private static File resolveInitialDirectory(File initialFile, String defaultDir) {
		File dir = null;
		if (initialFile != null) {
			logger.debug("setInitialDirectory: file: " + initialFile);
			// A directory is used as is and a file contributes its parent. A bare relative name
			// such as a.pdf has no parent, gives null and falls through to defaultDir.
			dir = (initialFile.isDirectory()) ? initialFile : initialFile.getParentFile();
		}
		if (dir == null && defaultDir != null) {
			dir = new File(defaultDir);
		}
		if (dir != null) {
			try {
				// The canonical path is computed only as a probe: if resolving it throws, the
				// candidate is discarded and null is returned instead of a directory.
				dir.getCanonicalPath();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				dir = null;
			}
		}
		return dir;
	}
	private static void applyInitialFileName(FileChooser fileChooser, File initialFile) {
		if (initialFile != null) {
			// Only the name is set here; the folder comes from applyInitialDirectory.
			fileChooser.setInitialFileName(initialFile.getName());
		}
	}
}
