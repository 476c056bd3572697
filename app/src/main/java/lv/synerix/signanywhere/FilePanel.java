/*
 * VBox panel with a header above a list of the document's files; the header holds the add and
 * remove buttons and a title with the item count. The three actions are created disabled and
 * change state only through updateButtonStates, which asks the listener. The same action objects
 * back the header buttons, the context menu and the Insert and Delete keys, so one enable or
 * disable call applies to all of them. Every handler forwards to the listener, which performs the
 * real work.
 */
package lv.synerix.signanywhere;

import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.TemplateSignableDoc;
import lv.synerix.signanywhere.dialog.Action;
import lv.synerix.signanywhere.dialog.ActionControls;
import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link FilePanel} shows the files of a signable document.
 *
 */
public class FilePanel extends VBox {

	public FilePanel(final FilePanelListener fileListener) {
		this.listener = fileListener;
		// Starts at the expanded minimum height; setCompact later switches between the two
		// heights.
		this.setMinHeight(EXPANDED_HEIGHT);
		/* add file button */
		addButton = new Action(LocalizedStrings.getString("FilePanel.0"),
				new AddFileHandler(this, listener));
		// The action stays disabled until updateButtonStates reads the listener's answer.
		addButton.setDisabled(true);
		addButton.setLongText(addButton.getText());
		addButton.setGraphic(new ImageView(ImageResources
				.icon16("design_plus.png")));
		/* remove file button */
		removeButton = new Action(LocalizedStrings.getString("FilePanel.2"),
				new RemoveFileHandler(this, listener));
		removeButton.setDisabled(true);
		removeButton.setLongText(removeButton.getText());
		removeButton.setGraphic(new ImageView(ImageResources
				.icon16("design_minus.png")));
		/* export files button */
		exportButton = new Action(LocalizedStrings.getString("FilePanel.1"),
				new ExportFileHandler(this, listener));
		exportButton.setDisabled(true);
		exportButton.setLongText(exportButton.getText());
		exportButton.setGraphic(new ImageView(ImageResources
				.icon16("design_export.png")));
		// title
		titleLabel = new HeaderBox("title-label-bold");
		titleLabel.setTitle(LocalizedStrings.getString("DocInspectorPanel.2"));
		// Only add and remove get header buttons; export is reachable only through the context
		// menu.
		titleLabel.addButton(ActionControls.createButton(addButton, false));
		titleLabel.addButton(ActionControls.createButton(removeButton, false));
		if (fileListener.showExport()) {
		}
		/* file list */
		fileList = new InspectorList(fileListener);
		// context menu
		final ContextMenu filePopup = new ContextMenu();
		fileList.setContextMenu(filePopup);
		filePopup.getItems().add(ActionControls.createMenuItem(addButton));
		filePopup.getItems().add(ActionControls.createMenuItem(removeButton));
		// The export item is added only if the listener allows it when the panel is built.
		// showExport is not asked again later.
		if (fileListener.showExport()) {
			filePopup.getItems().add(ActionControls.createMenuItem(exportButton));
		}
		// handlers
		fileList.addEventHandler(KeyEvent.KEY_PRESSED,
				new FilePanelKeyHandler(this));
		// The header comes first, then the list, which is set to grow vertically so it fills
		// whatever height the panel gets.
		this.getChildren().addAll(titleLabel, fileList);
		/* expand file list */
		VBox.setVgrow(fileList, Priority.ALWAYS);
	}

	public InspectorList getFileList() {
		return fileList;
	}

	public void setDocument(final SignableDoc c) {
		setDocumentRefreshing(c, true);
	}

	/**
	 * Sets document content.
	 * 
	 * @param c
	 *            document
	 */
	public void setDocumentRefreshing(final SignableDoc c, boolean refresh) {
		// The list is loaded before the title is built because the count is read back from the
		// list's items.
		fileList.loadDocument(c, refresh);
		// update file count
		String count = LocalizedStrings.getString("DocInspectorPanel.2");
		// Template and batch documents share one alternative title; every other document type
		// keeps the default title.
		if (c instanceof TemplateSignableDoc) {
			count = LocalizedStrings.getString("FilePanel.3");
		} else if (c instanceof BatchSignableDoc) {
			count = LocalizedStrings.getString("FilePanel.3");
		}
		final int size = fileList.getItems().size();
		// The count is appended only when there are items. For example, three items give the title
		// followed by " (3)"; an empty list leaves the title bare.
		if (size > 0) {
			count += " (" + size + ")";
		}
		titleLabel.setTitle(count);
	}

	/**
	 * Re-reads canAdd, canRemove and canExport from the listener. The panel does not otherwise
	 * change the disabled state, so callers must invoke this after the document or selection
	 * changes.
	 */
	public void updateButtonStates() {
		addButton.setDisabled(!listener.canAdd());
		removeButton.setDisabled(!listener.canRemove());
		exportButton.setDisabled(!listener.canExport());
	}

	/**
	 * Compact mode pins the height at 60 by setting both the minimum and the maximum. Expanded
	 * mode sets the minimum to 100 and the maximum to -1, the JavaFX computed-size value, so the
	 * panel may grow.
	 */
	public void setCompact(final boolean compact) {
		setMinHeight(compact ? COLLAPSED_HEIGHT : EXPANDED_HEIGHT);
		setMaxHeight(compact ? COLLAPSED_HEIGHT : -1);
	}

	/**
	 * The file inspector panel listener. Contains logic for panel buttons.
	 */
	private FilePanelListener listener;
	/**
	 * The document label showing signable file count.
	 */
	private HeaderBox titleLabel;
	/**
	 * The file list for selected container.
	 */
	InspectorList fileList;
	/**
	 * The add file button.
	 */
	Action addButton;
	/**
	 * The remove file button.
	 */
	Action removeButton;
	/**
	 * The export file button.
	 */
	private Action exportButton;

	/**
	 * Also used by FilePanelKeyHandler to log clipboard failures.
	 */
	static final Logger logger = LogManager.getLogger(FilePanel.class);
	private static final double COLLAPSED_HEIGHT = 60;
	private static final double EXPANDED_HEIGHT = 100;
}
