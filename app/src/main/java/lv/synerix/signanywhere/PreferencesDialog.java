/*
 * Modal preferences window with a general tab of check boxes and combo boxes, and a network tab
 * holding a ProxyPreferencesPanel. show builds the controls, copies stored values from
 * AppPreferences into them and blocks. One shared change handler is attached to every check box,
 * every combo box and the proxy panel. The changed flag marks unsaved edits and setDirty keeps it
 * in step with the Apply button. applyPreferences validates the network tab, writes every control
 * back, flushes, and refreshes running state such as the PIN cache and each open frame's
 * signature. dismiss offers to apply pending edits before closing.
 */
package lv.synerix.signanywhere;

import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferencesDialog extends StageDialog {

	private static final Logger logger = LogManager.getLogger(PreferencesDialog.class);

	/**
	 * loadPreferences must run after initStage, because it fills controls that initStage creates.
	 * The call blocks until the window closes.
	 */
	public static void show(final Stage owner) {
		PreferencesDialog preferencesContainer = new PreferencesDialog();
		preferencesContainer.initStage(owner, Modality.WINDOW_MODAL);
		preferencesContainer.loadPreferences();
		preferencesContainer.stage.showAndWait();
	}

	private Button cancelButton;
	private Button applyButton;
	/**
	 * Mirrors the Apply button: true exactly when Apply is enabled, since both change together
	 * only in setDirty.
	 */
	private boolean changed = false;

	private CheckBox rememberPinCheck;
	private CheckBox timestampCheck;
	private CheckBox certReminderCheck;
	private CheckBox autoPreviewCheck;
	private CheckBox saveSignatureDefaultsCheck;
	private CheckBox mailCheck;
	private CheckBox batchOverwriteCheck;
	private CheckBox versionInfoCheck;
	private ComboBox<LabeledChoice> languageBox;
	private ComboBox<LabeledChoice> updateTypeBox;
	private ProxyPreferencesPanel settingsPane;
	/**
	 * Language code detected when preferences were loaded; null until loadPreferences runs.
	 */
	private String originalLanguage;
	
	private PreferencesDialog() {
	}

	@Override
	protected void initStage(final Stage owner, final Modality modality) {
		// The stage field is used from here on, so the superclass setup has to come first.
		super.initStage(owner, modality);
		stage.setTitle(LocalizedStrings.getString("UserPreferencesContainer.0"));

		TabPane tabPane = new TabPane();
		tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		Tab generalTab = new Tab(LocalizedStrings.getString("UserPreferencesContainer.1"));
		tabPane.getTabs().add(generalTab);
		FormGrid generalForm = new FormGrid();
		generalForm.setPadding(new Insets(10, 10, 50, 10));
		// Using the preferred size as the minimum keeps the form from shrinking below its content
		// when the window is resized.
		generalForm.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		generalTab.setContent(generalForm);
		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.4"), false);
		languageBox = new ComboBox<>();
		languageBox.setMinWidth(200);
		generalForm.addLabeledRow(LocalizedStrings.getString("UserPreferencesContainer.5"), languageBox);
		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.6"), true);
		updateTypeBox = new ComboBox<>();
		updateTypeBox.setMinWidth(200);
		generalForm.addLabeledRow(LocalizedStrings.getString("UserPreferencesContainer.7"), updateTypeBox);
		generalForm.addLabeledRow(null, versionInfoCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.38")));
		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.27"), true);
		generalForm.addLabeledRow(null, certReminderCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.28")));
		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.30"), true);
		generalForm.addLabeledRow(null, autoPreviewCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.31")));
		mailCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.36"));
		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.35"), true);
		generalForm.addLabeledRow(null, mailCheck);
		rememberPinCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.26"));
		// rememberPinCheck is always created but only shown in the pro edition. It is still loaded and
		// saved, so elsewhere its stored value is written back unchanged.
		if (AppPreferences.isProEdition()) {
			generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.25"), true);
			generalForm.addLabeledRow(null, rememberPinCheck);
		}

		generalForm.addSectionHeader(LocalizedStrings.getString("UserPreferencesContainer.8"), true);
		generalForm.addLabeledRow(null, saveSignatureDefaultsCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.34")));
		generalForm.addLabeledRow(null, batchOverwriteCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.37")));

		timestampCheck = new CheckBox(LocalizedStrings.getString("UserPreferencesContainer.9"));
		// Same as rememberPinCheck: timestampCheck is loaded and saved even when it is not shown.
		if (AppPreferences.isProEdition()) {
			generalForm.addLabeledRow(null, timestampCheck);
		}

		Tab networkTab = new Tab(LocalizedStrings.getString("UserPreferencesContainer.29"));
		tabPane.getTabs().add(networkTab);
		settingsPane = new ProxyPreferencesPanel();
		settingsPane.setPadding(new Insets(10));
		settingsPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		networkTab.setContent(settingsPane);

		// Only the proxy panel receives this key handler; the other controls report through the
		// change handler.
		PaneListener keyListener = new PaneListener(this);

		// One handler instance serves every control, so a change anywhere reaches this same
		// dialog.
		ChangeHandler changeListener = new ChangeHandler(this);
		certReminderCheck.setOnAction(changeListener);
		autoPreviewCheck.setOnAction(changeListener);
		mailCheck.setOnAction(changeListener);
		rememberPinCheck.setOnAction(changeListener);
		timestampCheck.setOnAction(changeListener);
		saveSignatureDefaultsCheck.setOnAction(changeListener);
		batchOverwriteCheck.setOnAction(changeListener);
		languageBox.setOnAction(changeListener);
		updateTypeBox.setOnAction(changeListener);
		settingsPane.setActionHandler(changeListener);
		settingsPane.setKeyHandler(keyListener);
		versionInfoCheck.setOnAction(changeListener);

		applyButton = new Button(LocalizedStrings.getString("UserPreferencesContainer.18"));
		applyButton.setMinWidth(80);
		// Starts disabled because nothing has been edited yet; as the default button it also fires
		// on Enter, running ApplyHandler.
		applyButton.setDisable(true);
		applyButton.setDefaultButton(true);
		applyButton.setOnAction(new ApplyHandler(this));
		cancelButton = new Button(LocalizedStrings.getString("UserPreferencesContainer.19"));
		cancelButton.setMinWidth(80);
		// As the cancel button it also fires on Escape.
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(new ActionButtonHandler(this));

		HBox buttonPane = new HBox(5);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.setPadding(new Insets(10));
		buttonPane.getChildren().addAll(applyButton, cancelButton);
		VBox container = new VBox(0);
		container.getChildren().addAll(tabPane, buttonPane);
		container.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(container);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
		// Sizes the window to the scene's preferred size, which the form content determines.
		stage.sizeToScene();
	}

	/**
	 * The only place that updates both changed and the Apply button, keeping them consistent;
	 * dismiss reads changed afterwards to tell whether an apply succeeded.
	 */
	void setDirty(boolean changed) {
		this.changed = changed;
		applyButton.setDisable(!changed);
	}

	private void loadPreferences() {
		rememberPinCheck.setSelected(AppPreferences.isRememberPin());
		timestampCheck.setSelected(AppPreferences.isSignatureTimestamp());
        certReminderCheck.setSelected(AppPreferences.isCertStatusReminderGlobal());
        autoPreviewCheck.setSelected(AppPreferences.isFilePreviewTypeAuto());
        mailCheck.setSelected(AppPreferences.isMailSendingEnabled());
        saveSignatureDefaultsCheck.setSelected(AppPreferences.isSignaturePreferencesSave());
        batchOverwriteCheck.setSelected(AppPreferences.isBatchTargetOverwrite());
        versionInfoCheck.setSelected(AppPreferences.isShowAboutVersionInfo());
		settingsPane.loadPreferences();

		// Cleared first so that reloading does not duplicate the language choices.
		languageBox.getItems().clear();
		Locale lang = LocalizedStrings.detectLocale();
		// Kept so that applyPreferences can tell whether the language changed.
		originalLanguage = lang.getLanguage();
		for (Locale loc : LocalizedStrings.supportedLocales()) {
			String language = loc.getLanguage();
			LabeledChoice langOption = new LabeledChoice(this, language, LocalizedStrings.getString("language_" + language));
			languageBox.getItems().add(langOption);
			// The detected language is matched case-insensitively to select the current choice;
			// each entry's display text comes from the language_ key for that supported locale.
			if (language.equalsIgnoreCase(lang.getLanguage())) {
				languageBox.getSelectionModel().select(langOption);
			}
		}
		
		// Item values are the update type as text, and applyPreferences parses them back with
		// Integer.parseInt. Any stored type other than 1 shows as the first choice; for example, 2
		// shows as "0".
		LabeledChoice choice1 = new LabeledChoice(this, String.valueOf(0), LocalizedStrings.getString("UserPreferencesContainer.21"));
		LabeledChoice choice2 = new LabeledChoice(this, String.valueOf(1), LocalizedStrings.getString("UserPreferencesContainer.22"));
		updateTypeBox.getItems().setAll(choice1, choice2);
		int optval = (AppPreferences.getUpdateType() == 1) ? 1 : 0;
		updateTypeBox.getSelectionModel().select((optval == 0) ? choice1 : choice2);

		// Programmatic combo box selection fires their action handlers, so dirty is reset last to
		// leave the freshly loaded dialog clean.
		setDirty(false);
	}

	final void applyPreferences() {
		try {
			// Proxy settings are checked before anything is written; on any error nothing is saved
			// and the dialog stays dirty.
			List<String> errors = settingsPane.validate();
			if (!errors.isEmpty()) {
				String errorMsg = "";
				for (String e : errors) {
					// Messages are joined with CRLF and no leading separator: errors "A" and "B"
					// give "A\r\nB".
					errorMsg += (errorMsg.isEmpty() ? "" : "\r\n") + e;
				}
				MessageDialog.showMessage(stage, LocalizedStrings.getString("UserPreferencesContainer.0"), errorMsg, 3, 1);
				return;
			}
	        AppPreferences.setRememberPin(rememberPinCheck.isSelected());
	        AppPreferences.setSignatureTimestamp(timestampCheck.isSelected());
	        AppPreferences.setLanguage(languageBox.getSelectionModel().getSelectedItem().value);
	        AppPreferences.setUpdateType(Integer.parseInt(updateTypeBox.getSelectionModel().getSelectedItem().value));
	        AppPreferences.setCertStatusReminderGlobal(certReminderCheck.isSelected());
	        AppPreferences.setFilePreviewTypeAuto(autoPreviewCheck.isSelected());
	        AppPreferences.setMailSendingEnabled(mailCheck.isSelected());
	        AppPreferences.setSignaturePreferencesSave(saveSignatureDefaultsCheck.isSelected());
	        AppPreferences.setBatchTargetOverwrite(batchOverwriteCheck.isSelected());
	        AppPreferences.setShowAboutVersionInfo(versionInfoCheck.isSelected());
            // Turning saveSignatureDefaultsCheck off also clears the saved signature defaults.
            if (!saveSignatureDefaultsCheck.isSelected()) {
            	AppPreferences.clearSignatureDefaults();
            }
            settingsPane.savePreferences();

	        // Flushed once, after every setter including the proxy panel's.
	        AppPreferences.flushPreferences();
	        // Cleared only after a successful save; dismiss relies on this to decide whether to
	        // close.
	        setDirty(false);
			if (originalLanguage != null && !originalLanguage.equals(AppPreferences.getLanguage())) {
				LocalizedStrings lang = new LocalizedStrings();
				// A separate bundle for the newly chosen language is loaded so the notice appears
				// in that language rather than the current one.
				lang.loadBundle(LocalizedStrings.findLocale(AppPreferences.getLanguage()));
				MessageDialog.showMessageWithButtons(stage, lang.lookup("UserPreferencesContainer.4"), lang.lookup("UserPreferencesContainer.20"), null, 1, 1, lang.lookup("MessageDialog.11"));
			}
            // Reads back the value just stored, so turning the option off drops any cached PIN
            // immediately.
            if (!AppPreferences.isRememberPin()) {
            	SmartCardCallback.clearPinCache();
            }
			SignAnywhere.setUserProperties();
			// Every open frame refreshes its signature so the new settings reach windows that are
			// already showing.
			for (AppFrame item : AppFrame.getFrames()) {
				item.getContent().refreshSignature();
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			ErrorReportDialog.showError(stage, LocalizedStrings.getString("UserPreferencesContainer.23"), ex);
		}
	}

	@Override
	public void dismiss() {
		// With no unsaved edits the dialog simply closes. Otherwise result 1 applies and closes
		// only if that cleared changed, result 3 keeps the dialog open, and any other result
		// closes and discards the edits.
		boolean okay = true;
		if (changed) {
			int ret = MessageDialog.showMessage(stage, stage.getTitle(), LocalizedStrings.getString("UserPreferencesContainer.24"), 2, 3);
			if (ret == 1) {
				applyPreferences();
				okay = !changed;
			} else if (ret == 3) {
				okay = false;
			}
		}
		if (okay) {
			stage.close();
		}
	}
}
