/*
 * Shows the files of a signable document as a multi-select list and reports user actions to a
 * FilePanelListener. Selection changes go to itemSelected and double-clicks on a cell go to
 * openItem, both passing the item key. loadDocument rebuilds the items from the document's file
 * infos and applyWarnings attaches warning texts by key, each followed by a list refresh. Dragging
 * selected items out builds clipboard content of resolved files. Files in the temp area whose
 * names differ from the shown label are exposed through hard links named after the label.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signanywhere.dialog.NodeUtils;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.util.FileIcons;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class InspectorList extends ListView<InspectorItem> implements EventHandler<MouseEvent> {
	final static Logger logger = LogManager.getLogger(InspectorList.class);

	private FilePanelListener controller;

	protected static final Image DOCUMENT_ICON = ImageResources.icon16("document.png");

	public InspectorList(FilePanelListener controller) {
		this.controller = controller;
		getStyleClass().add("inspector-list");
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		getSelectionModel().selectedItemProperty().addListener(new InspectorSelectionListener(this));
		setCellFactory(new InspectorCellFactory(InspectorList.this));
		setOnDragDetected(new DragStartHandler(this));
	}

	protected ClipboardContent createClipboardContent() {
		// Returns null when the listener forbids export or when nothing is selected.
		if (controller.canExport()) {
			List<File> files = new ArrayList<>();
			for (InspectorItem selectedItem : getSelectionModel().getSelectedItems()) {
				File sourceFile = controller.resolveFile(selectedItem.key);
				// Each selected key is resolved to a file, which may then be swapped for a link
				// carrying the label, so the receiver sees the name shown in the list.
				File preparedFile = resolveLinkedFile(sourceFile, selectedItem.label);
				logger.debug("prepareFileClipboard: " + preparedFile);
				files.add(preparedFile);
			}
			if (!files.isEmpty()) {
				ClipboardContent content = new ClipboardContent();
				content.put(DataFormat.FILES, files);
				return content;
			}
		}
		return null;
	}

	/**
	 * A file inside the temp directory whose name differs from the shown name is exposed through
	 * a hard link carrying the shown name.
	 */
	private File resolveLinkedFile(File file, String targetFileName) {
		try {
			// The names already match, so no link is needed.
			if (file.getName().equals(targetFileName)) {
				return file;
			}
			logger.debug("validateFileReference: " + targetFileName);
			File tempDocumentsDir = AppDirectories.getTempFile(false);
			// Only files under the temp directory are linked. A file elsewhere with a different
			// name comes back unchanged, as does any file when linking throws.
			if (file.getAbsolutePath().startsWith(tempDocumentsDir.getAbsolutePath())) {
				// Each call creates a fresh directory named with nanoTime, so links with the same
				// label from separate drags do not collide.
				File linkTargetDir = new File(tempDocumentsDir, ("link_" + System.nanoTime()));
				linkTargetDir.mkdir();
				FileSystem fs = FileSystems.getDefault();
				// Files.createLink takes (link, existing).
				Path existingFile = fs.getPath(file.getAbsolutePath());
				String sanitizedFileName = FileUtils.sanitizeFileName(targetFileName);
				Path newLink = fs.getPath(linkTargetDir.getAbsolutePath(), sanitizedFileName);
				logger.debug("validateFileReference: " + existingFile + " -> " + newLink);
				// An existing link at that path is reused rather than created again.
				if (!Files.exists(newLink)) {
					Files.createLink(newLink, existingFile);
				}
				return newLink.toFile();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return file;
	}

	public void handleDoubleClick(MouseEvent event) {
		// Only a primary-button double-click counts. The source is a cell because the list
		// registers itself as a filter on each cell, and an empty cell passes a null key to
		// openItem.
		if ((event.getButton() == MouseButton.PRIMARY) && (event.getClickCount() == 2)) {
			Object obj = event.getSource();
			if (obj instanceof InspectorListCell) {
				InspectorItem selectedItem = ((InspectorListCell) obj).getItem();
				String key = (selectedItem != null) ? selectedItem.key : null;
				controller.openItem(key);
			}
		}
	}

	void onSelectionChanged(InspectorItem item) {
		logger.debug("selectionChanged: " + item);
		String selectedId = (item != null) ? item.key : null;
		controller.itemSelected(selectedId);
	}

	public void loadDocument(SignableDoc doc, boolean selectFirst) {
		getItems().clear();
		// Items and selection are cleared first, so with a null doc the list stays empty and
		// nothing is selected.
		getSelectionModel().clearSelection();
		if (doc != null) {
			for (SignableFileInfo fileInfo : doc.getFileInfos()) {
				addDocumentItem(fileInfo);
			}
			if (!getItems().isEmpty()) {
				if (selectFirst) {
					getSelectionModel().selectFirst();
				} else {
					getSelectionModel().selectLast();
				}
			}
		}
		NodeUtils.refreshList(this);
	}

	public void addDocumentItem(SignableFileInfo fileInfo) {
		Image fileIcon = FileIcons.getFileIcon(fileInfo.getFileName());
		// Falls back to the generic document icon when no icon matches the file name.
		ImageView iconView = new ImageView(fileIcon == null ? DOCUMENT_ICON : fileIcon);
		InspectorItem inspectorItem = new InspectorItem(fileInfo.getId(), fileInfo.getFileName(), iconView);
		getItems().add(inspectorItem);
	}

	public void applyWarnings(Map<String, String> warnings) {
		for (InspectorItem item : getItems()) {
			// Keys missing from the map give null, which clears any earlier warning on that item.
			String warning = warnings.get(item.key);
			item.setWarningText(warning);
		}
		// The refresh makes cells rebuild their graphics, because setting a warning text on an
		// item does not notify the list.
		NodeUtils.refreshList(this);
	}

	@Override // EventHandler<MouseEvent>
	public void handle(MouseEvent event) {
		handleDoubleClick(event);
	}
}
