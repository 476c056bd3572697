/*
 * Shows the files produced by a batch run as a list under a header, and opens an item's file in
 * the system's associated application. addResultFiles registers each file under a key built from
 * its path, and openItem and resolveFile look the file up by that key. Every FilePanelListener
 * hook for adding, removing and exporting returns false or does nothing, so the list can only
 * display and open files.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lv.synerix.signable.SignableFileInfo;
import lv.synerix.signanywhere.dialog.NodeUtils;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchResultList extends VBox implements FilePanelListener {

	private static final Logger LOG = LogManager.getLogger(BatchResultList.class);

	private BatchPanel callback;

	private InspectorList resultList;

	/**
	 * Keys are the decimal string of the absolute path's hashCode. Adding the same path again
	 * replaces the map entry, while the list gains a second item with the same id.
	 */
	private Map<String, File> fileByKey = new HashMap<>();

	public BatchResultList(BatchPanel callback) {
		super();
		this.callback = callback;
		HeaderBox header = new HeaderBox("title-label-bold");
		header.setTitle(LocalizedStrings.getString("BatchResultList.0"));
		resultList = new InspectorList(this);
		getChildren().addAll(header, resultList);
		// Lets the result list take all height left under the header.
		VBox.setVgrow(resultList, Priority.ALWAYS);
	}

	/**
	 * Each item's id is the absolute path's hash as a decimal string, and fileByKey maps that id
	 * back to the file for openItem and resolveFile.
	 */
	public void addResultFiles(List<File> files) {
		for (File file : files) {
			SignableFileInfo item = new SignableFileInfo();
			item.setId(String.valueOf(file.getAbsolutePath().hashCode()));
			item.setFileName(file.getName());
			item.setTitle(file.getName());
			resultList.addDocumentItem(item);
			fileByKey.put(item.getId(), file);
		}
		// The list is refreshed once per call, after all items are added, rather than once per
		// file.
		NodeUtils.refreshList(resultList);
	}

	@Override
	public boolean canAdd() {
		return false;
	}

	@Override
	public void chooseFilesToAdd() {
	}

	@Override
	public void addFiles(List<File> files) {
	}

	@Override
	public boolean canRemove() {
		return false;
	}

	@Override
	public void removeItems(List<InspectorItem> items) {
	}

	@Override
	public boolean showExport() {
		return false;
	}

	@Override
	public boolean canExport() {
		return false;
	}

	@Override
	public void exportItems(List<InspectorItem> items) {
	}

	@Override
	public void openItem(String id) {
		File file = fileByKey.get(id);
		// An id with no entry is ignored. Open failures are logged and shown in an error dialog
		// owned by the batch panel host's stage.
		if (file != null)
			try {
				SystemUtils.openFileWithApplication(file, null);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				ErrorReportDialog.showError(callback.host.getStage(), null, e);
			}
	}

	@Override
	public void itemSelected(String id) {
	}

	@Override
	public File resolveFile(String id) {
		// Returns null for an id that addResultFiles never registered.
		return fileByKey.get(id);
	}

}
