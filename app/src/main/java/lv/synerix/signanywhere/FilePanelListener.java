package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

/**
 * The file inspector panel listener. Contains logic for panel buttons.
 */
public interface FilePanelListener {

	/**
	 * Opens the item with the given key (a double click).
	 */
	public void openItem(final String key);

	/* ======== actions ================== */

	public boolean canAdd();

	/**
	 * Takes no files; addFiles gets the files passed in.
	 */
	public void chooseFilesToAdd();

	public void addFiles(final List<File> files);

	public boolean canRemove();

	public void removeItems(final List<InspectorItem> items);

	/**
	 * Read only when the panel is built, to decide whether the export menu item exists; canExport
	 * only enables it.
	 */
	public boolean showExport();

	public boolean canExport();

	public void exportItems(final List<InspectorItem> items);

	/**
	 * Resolves a file for the given name.
	 *
	 * @param fileName the file name
	 * @return the file
	 */
	public File resolveFile(String fileName);

	/**
	 * Called when the selection changes to the item with the given key.
	 *
	 * @param key the selected item's key
	 */
	public void itemSelected(final String key);

}
