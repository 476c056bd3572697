/*
 * Builds the JavaFX menu bar for one sign panel and sends the clicks of its fixed items to a
 * single handler. The create methods build each menu and its items once, in the constructor. After
 * that, refreshMenus decides from the current document which menus and items are attached, and it
 * runs again whenever the document changes. The same MenuItem objects are reused across refreshes,
 * so onItemAction can match the event source by identity and SignPanel can enable or disable them
 * directly. The window menu is filled on demand through MenuValidationHandler and
 * rebuildWindowMenu.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.flow.SignatureFlow;
import lv.synerix.signanywhere.installer.UpdateDialog;
import lv.synerix.signanywhere.security.CertificateChooser;
import lv.synerix.signanywhere.security.PinAdminDialog;
import lv.synerix.signanywhere.util.SystemUtils;

final class MainMenuBar extends MenuBar implements EventHandler<ActionEvent> {

	private SignPanel panel;
	private Stage stage;
	private AppFrame app;

	private Menu appMenu; // File
	private Menu documentMenu;
	private Menu toolsMenu;
	private Menu windowMenu;
	private Menu helpMenu;

	protected MenuItem newItem;
	protected MenuItem openItem; // Open
	protected MenuItem saveItem; // Save
	protected MenuItem saveAsItem; // Save as
	protected MenuItem showInFileBrowserItem;
	protected MenuItem preferencesItem; // preferences
	protected MenuItem quitItem; // exit

	protected MenuItem signItem;
	protected MenuItem signTxItem;
	protected MenuItem signScItem; // sign with external sc
	protected MenuItem validateItem;
	protected MenuItem signEidScanItem; // sign with eIDScan

	private MenuItem pinManagementItem;
	private MenuItem certificatesItem;

	private MenuItem aboutVersionItem;
	private MenuItem checkUpdateItem;
	private MenuItem updateItem;
	private MenuItem helpItem;

	/**
	 * Resolved once when the class loads: Command on macOS, Control elsewhere. For example, Open
	 * is Cmd+O on a Mac and Ctrl+O on other systems.
	 */
	private final static KeyCombination.Modifier shortcutModifier = SystemUtils.isMac ? KeyCombination.META_DOWN
	        : KeyCombination.CONTROL_DOWN;

	/**
	 * Every create method must run before the first refreshMenus(null), which reads the menus and
	 * items they build. With no document, that refresh leaves only New, Open and Preferences in
	 * the first menu, plus Quit off macOS.
	 */
	public MainMenuBar(SignPanel panel) {
		super();
		setId("SA_MenuBar");
		this.panel = panel;

		// The panel may be null; stage and app then stay null, and refreshMenus leaves out the
		// document and window menus.
		if (this.panel != null) {
			this.stage = panel.getStage();
			this.app = panel.getApp();
		}

		// On macOS the bar is handed to the system menu bar instead of being drawn inside the
		// window.
		if (SystemUtils.isMac) {
			setUseSystemMenuBar(true);
		}

		// --- Menu File
		createAppMenu();

		// --- Menu Document
		createDocumentMenu();

		// --- Menu View
		createToolsMenu();

		// --- Menu Window
		createWindowMenu();

		// --- Menu Help
		createHelpMenu();

		// MENUS
		refreshMenus(null);

	}

	/**
	 * Clears and reattaches the top-level menus on each call, so their order is fixed here: first
	 * menu, document, tools, window, help. The first and document menus are attached only when
	 * their rebuilt item lists are non-empty. The document and window menus also need a panel,
	 * while tools and help are always attached. Passing null gives the state with no document
	 * open.
	 */
	public void refreshMenus(SignableDoc doc) {
		getMenus().clear();

		// -------------
		// Configuration
		// -------------
		updateAppMenuItems(doc);

		if (!appMenu.getItems().isEmpty()) {
			getMenus().add(appMenu);
		}

		if (panel != null) {
			updateDocumentMenuItems(doc);
			if (!documentMenu.getItems().isEmpty()) {
				getMenus().add(documentMenu);
			}
		}

		getMenus().add(toolsMenu);

		if (panel != null) {
			getMenus().add(windowMenu);
		}

		getMenus().add(helpMenu);
	}

	/**
	 * Creates the first menu's items and their accelerators once but does not add them to the
	 * menu; updateAppMenuItems places them on each refresh.
	 */
	private void createAppMenu() {
		appMenu = new Menu(LocalizedStrings.getString("AppMenu.1"));

		newItem = new MenuItem(LocalizedStrings.getString("AppMenu.2"));
		newItem.setOnAction(this);
		newItem.setAccelerator(new KeyCodeCombination(KeyCode.N, shortcutModifier));

		openItem = new MenuItem(LocalizedStrings.getString("AppMenu.3"));
		openItem.setOnAction(this);
		openItem.setAccelerator(new KeyCodeCombination(KeyCode.O, shortcutModifier));

		saveItem = new MenuItem(LocalizedStrings.getString("AppMenu.4"));
		saveItem.setOnAction(this);
		saveItem.setAccelerator(new KeyCodeCombination(KeyCode.S, shortcutModifier));

		saveAsItem = new MenuItem(LocalizedStrings.getString("AppMenu.5"));
		saveAsItem.setOnAction(this);
		// Save as shares the S key with Save and adds Shift, e.g. Ctrl+Shift+S.
		saveAsItem.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHIFT_DOWN, shortcutModifier));

		String showInFileBrowserText;
		if (SystemUtils.isMac) {
			showInFileBrowserText = LocalizedStrings.getString("AppMenu.6");
		}
		else {
			showInFileBrowserText = LocalizedStrings.getString("AppMenu.7");
		}

		showInFileBrowserItem = new MenuItem(showInFileBrowserText);
		showInFileBrowserItem.setOnAction(this);

		preferencesItem = new MenuItem(LocalizedStrings.getString("AppMenu.8"));
		preferencesItem.setOnAction(this);
		preferencesItem.setAccelerator(new KeyCodeCombination(KeyCode.COMMA, shortcutModifier));

		quitItem = new MenuItem(LocalizedStrings.getString("AppMenu.9"));
		quitItem.setOnAction(this);
		quitItem.setAccelerator(new KeyCodeCombination(KeyCode.Q, shortcutModifier));

	}

	/**
	 * Items are re-added in display order on every call. Save, save-as and showInFileBrowserItem need a panel
	 * and a timestamped doc; showInFileBrowserItem also needs macOS or Windows.
	 */
	private void updateAppMenuItems(SignableDoc doc) {
		appMenu.getItems().clear();
		appMenu.getItems().add(newItem);
		appMenu.getItems().add(openItem);
		// These items call methods on the panel in onItemAction, so they are only offered when a
		// panel exists.
		if (panel != null) {

			if ((doc != null) && doc.isSavable()) {
				appMenu.getItems().add(saveItem);
			}

			if ((doc != null) && doc.isSavable()) {
				appMenu.getItems().add(saveAsItem);
			}

			if ((doc != null) && doc.isSavable() && (SystemUtils.isMac || SystemUtils.isWindows)) {
				appMenu.getItems().add(showInFileBrowserItem);
			}

		}

		appMenu.getItems().add(new SeparatorMenuItem());
		appMenu.getItems().add(preferencesItem);

		// Off macOS, Quit ends the menu after its own separator; on macOS it is not added at all.
		if (!SystemUtils.isMac) {
			appMenu.getItems().add(new SeparatorMenuItem());
			appMenu.getItems().add(quitItem);
		}

	}

	/**
	 * Creates the signing and validation items once. updateDocumentMenuItems decides per document
	 * which of them are shown, and SignPanel.updateControls decides whether they are enabled.
	 */
	private void createDocumentMenu() {
		// ---Menu Document
		documentMenu = new Menu(LocalizedStrings.getString("AppMenu.0"));
		signItem = new MenuItem(LocalizedStrings.getString("AppMenu.17"));
		signItem.setOnAction(this);

		signTxItem = new MenuItem(LocalizedStrings.getString("AppMenu.13"));
		signTxItem.setOnAction(this);

		signEidScanItem = new MenuItem(LocalizedStrings.getString("AppMenu.22"));
		signEidScanItem.setOnAction(this);

		signScItem = new MenuItem(LocalizedStrings.getString("AppMenu.18"));
		signScItem.setOnAction(this);

		validateItem = new MenuItem(LocalizedStrings.getString("AppMenu.19"));
		validateItem.setOnAction(this);

	}

	/**
	 * The sign entries appear only for a file-based doc. validateItem, with its separator,
	 * appears only for a signed doc.
	 */
	private void updateDocumentMenuItems(SignableDoc doc) {
		documentMenu.getItems().clear();

		if ((doc != null) && doc.isFileBased()) {
			documentMenu.getItems().add(signTxItem);
			documentMenu.getItems().add(signEidScanItem);
			documentMenu.getItems().add(signItem);
		}
		if ((doc != null) && doc.isFileBased()) {
			documentMenu.getItems().add(signScItem);
		}

		// Validate depends on signature support, not on being file based, so such a doc that is
		// not file based shows only the separator and validate.
		if ((doc != null) && doc.supportsSignatures()) {
			documentMenu.getItems().add(new SeparatorMenuItem());
			documentMenu.getItems().add(this.validateItem);
		}
	}

	/**
	 * Tools has fixed contents, so its items are added here and never rebuilt.
	 */
	private void createToolsMenu() {
		// ---Menu Tools
		toolsMenu = new Menu(LocalizedStrings.getString("AppMenu.10"));
		certificatesItem = new MenuItem(LocalizedStrings.getString("AppMenu.21"));
		certificatesItem.setOnAction(this);
		toolsMenu.getItems().add(certificatesItem);

		pinManagementItem = new MenuItem(LocalizedStrings.getString("AppMenu.11"));
		pinManagementItem.setOnAction(this);
		toolsMenu.getItems().add(pinManagementItem);

	}

	/**
	 * The window menu starts empty; MenuValidationHandler fills it through rebuildWindowMenu
	 * whenever the menu raises a validation event.
	 */
	private void createWindowMenu() {
		// ---Menu Window
		windowMenu = new Menu(LocalizedStrings.getString("AppMenu.12"));
		windowMenu.setOnMenuValidation(new MenuValidationHandler(this));
	}

	/**
	 * Replaces all items with one check item per frame, in the order AppFrame.getFrames() returns
	 * them, each titled with its document name. Only the frame whose stage currently has focus is
	 * checked; with three frames open, the menu lists three entries and ticks the focused one.
	 * These items send clicks to their own WindowItemHandler, not to onItemAction.
	 */
	protected void rebuildWindowMenu() {
		windowMenu.getItems().clear();
		for (AppFrame frame : AppFrame.getFrames()) {
			CheckMenuItem item = new CheckMenuItem(frame.getDocumentName());
			item.setOnAction(new WindowItemHandler(this, frame));
			if (frame.getStage().isFocused()) {
				item.setSelected(true);
			}
			windowMenu.getItems().add(item);
		}
	}

	/**
	 * On macOS the menu title is the literal English "Help" instead of a localized string.
	 */
	private void createHelpMenu() {
		// ---Menu Help
		helpMenu = new Menu(SystemUtils.isMac ? "Help" : LocalizedStrings.getString("AppMenu.help"));
		helpItem = new MenuItem(LocalizedStrings.getString("AppMenu.20"));
		helpItem.setOnAction(this);
		helpItem.setAccelerator(new KeyCodeCombination(KeyCode.F1));
		helpMenu.getItems().add(helpItem);

		helpMenu.getItems().add(new SeparatorMenuItem());

		checkUpdateItem = new MenuItem(LocalizedStrings.getString("AppMenu.14"));
		checkUpdateItem.setOnAction(this);
		helpMenu.getItems().add(checkUpdateItem);

		updateItem = new MenuItem(LocalizedStrings.getString("AppMenu.update"));
		updateItem.setOnAction(this);
		helpMenu.getItems().add(updateItem);

		helpMenu.getItems().add(new SeparatorMenuItem());
		// The label is a MessageFormat pattern, filled with the application title as its first
		// argument.
		aboutVersionItem = new MenuItem(MessageFormat.format(LocalizedStrings.getString("AppMenu.16"), SignAnywhere.getTitle()));
		aboutVersionItem.setOnAction(this);
		helpMenu.getItems().add(aboutVersionItem);
	}

	/**
	 * Dispatches on the identity of the clicked item, which works because each item is created
	 * once and reused. Items that call the panel are only shown when a panel exists, while stage
	 * and app may be null for a bar built without one. A source that matches no item does nothing.
	 */
	public void onItemAction(ActionEvent event) {
		Object source = event.getSource();
		if (source == newItem) {
			SignAnywhere.createDocument(app, null);
		}
		else if (source == openItem) {
			SignPanel.openFileWithDialog(stage, app);
		}
		else if (source == saveItem) {
			panel.saveDocument(false);
		}
		else if (source == saveAsItem) {
			panel.saveDocument(true);
		}
		else if (source == showInFileBrowserItem) {
			panel.revealInFileBrowser();
		}
		else if (source == preferencesItem) {
			PreferencesDialog.show(stage);
		}
		else if (source == quitItem) {
			SignAnywhere.exit();
		}
		else if (source == signItem) {
			// signItem and signScItem both use the SC flow; they differ only in the boolean passed
			// to sign.
			panel.sign(false, SignatureFlow.SC);
		}
		else if (source == signTxItem) {
			panel.sign(false, SignatureFlow.TX);
		}
		else if (source == signEidScanItem) {
			panel.sign(false, SignatureFlow.TX_EIDSCAN);
		}
		else if (source == signScItem) {
			panel.sign(true, SignatureFlow.SC);
		}
		else if (source == validateItem) {
			panel.validateSignatures();
		}
		else if (source == certificatesItem) {
			CertificateChooser.show();
		}
		else if (source == pinManagementItem) {
			PinAdminDialog.show(stage);
		}
		else if (source == helpItem) {
			SignAnywhere.showUserManual(stage);
		}
		else if (source == checkUpdateItem) {
			LicenseDialog.show(stage);
		}
		else if (source == updateItem) {
			UpdateDialog.show(stage);
		}
		else if (source == aboutVersionItem) {
			AboutDialog.show(stage);
		}
	}

	/**
	 * Every item built by the create methods registers this bar as its action handler, so their
	 * clicks all arrive here.
	 */
	@Override
	public void handle(ActionEvent event) {
		onItemAction(event);
	}

}
