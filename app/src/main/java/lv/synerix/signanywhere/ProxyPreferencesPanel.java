/*
 * Builds a grid form for choosing how network connections reach a proxy: system settings, direct,
 * a manual host and port with optional credentials, or an auto-config URL. A separate checkbox is
 * saved as the TSL proxy flag. loadPreferences fills the fields from AppPreferences and selects
 * the stored mode, validate lists missing required fields for the chosen mode, and savePreferences
 * writes every field back. Mouse clicks on the mode radios and the auth checkbox pass through
 * handle, which toggles which fields are enabled. Owners attach their own action and key handlers
 * after construction.
 */
package lv.synerix.signanywhere;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import lv.synerix.signanywhere.dialog.FilteredTextField;
import lv.synerix.signanywhere.dialog.NumericTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyPreferencesPanel extends GridPane implements EventHandler<Event> {
	private static final Logger logger = LogManager.getLogger(ProxyPreferencesPanel.class);

	private RadioButton systemProxyRadio;
	private RadioButton manualProxyRadio;
	private RadioButton autoConfigRadio;
	private RadioButton directRadio;
	private TextField proxyHostField;
	private TextField usernameField;
	private TextField pacUrlField;
	private NumericTextField portField;
	private PasswordField passwordField;
	private CheckBox authCheckBox;
	private CheckBox ignoreLocalCheckBox;

	public ProxyPreferencesPanel() {
		super();

		setHgap(4);
		setVgap(4);
		// The top padding is zero and the other three sides get four pixels.
		setPadding(new Insets(0, 5 - 1, 5 - 1, 5 - 1));
		getStyleClass().add("properties-grid");

		int row = 0;
		Label labelProxyConfig = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.0"));
		labelProxyConfig.setMinWidth(Region.USE_PREF_SIZE);
		// Headers and separators span all five columns: column 0 is an indent, column 1 holds
		// labels, and columns 2 to 4 hold fields.
		add(labelProxyConfig, 0, row, 5, 1);
		row++;

		Separator separatorLabelProxy = new Separator();
		add(separatorLabelProxy, 0, row, 5, 1);
		row++;

		// All four mode radios share one group, so at most one can be selected at a time.
		ToggleGroup mainGroup = new ToggleGroup();
		systemProxyRadio = new RadioButton(LocalizedStrings.getString("UserPreferencesProxyPanel.1"));
		systemProxyRadio.setToggleGroup(mainGroup);
		// Mouse clicks, not action events, drive the enabling of fields, which leaves setOnAction
		// free for the owner's handler.
		systemProxyRadio.setOnMouseClicked(this);
		add(systemProxyRadio, 0, row, 5, 1);
		row++;

		directRadio = new RadioButton(LocalizedStrings.getString("UserPreferencesProxyPanel.13"));
		directRadio.setToggleGroup(mainGroup);
		directRadio.setOnMouseClicked(this);
		add(directRadio, 0, row, 5, 1);
		row++;

		manualProxyRadio = new RadioButton(LocalizedStrings.getString("UserPreferencesProxyPanel.2"));
		manualProxyRadio.setToggleGroup(mainGroup);
		manualProxyRadio.setOnMouseClicked(this);
		add(manualProxyRadio, 0, row, 5, 1);
		row++;

		Label labelServerProxy = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.3") + ":");
		GridPane.setHalignment(labelServerProxy, HPos.RIGHT);
		proxyHostField = new FilteredTextField();
		GridPane.setHgrow(proxyHostField, Priority.ALWAYS);

		Label labelServerPort = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.4") + ":");
		GridPane.setHalignment(labelServerPort, HPos.RIGHT);
		portField = new NumericTextField();

		Region placeholderManual = new Region();
		// The fixed width of 24 (4 + 16 + 4) gives column 0 its size and indents the sub-fields
		// under each mode.
		placeholderManual.setMinWidth(4 + 16 + 4);
		add(placeholderManual, 0, row);
		add(labelServerProxy, 0 + 1, row);
		add(proxyHostField, 0 + 2, row);
		add(labelServerPort, 0 + 3, row);
		add(portField, 0 + 4, row);
		row++;

		authCheckBox = new CheckBox(LocalizedStrings.getString("UserPreferencesProxyPanel.5"));
		authCheckBox.setOnMouseClicked(this);
		add(authCheckBox, 0 + 2, row);
		row++;

		Label labelUsername = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.6") + ":");
		GridPane.setHalignment(labelUsername, HPos.RIGHT);
		usernameField = new FilteredTextField();
		GridPane.setHgrow(usernameField, Priority.ALWAYS);
		add(labelUsername, 0 + 1, row);
		add(usernameField, 0 + 2, row, 3, 1);
		row++;

		Label labelPassword = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.7") + ":");
		GridPane.setHalignment(labelPassword, HPos.RIGHT);
		passwordField = new PasswordField();
		GridPane.setHgrow(passwordField, Priority.ALWAYS);
		add(labelPassword, 0 + 1, row);
		add(passwordField, 0 + 2, row, 3, 1);
		row++;

		autoConfigRadio = new RadioButton(LocalizedStrings.getString("UserPreferencesProxyPanel.8"));
		autoConfigRadio.setToggleGroup(mainGroup);
		autoConfigRadio.setOnMouseClicked(this);
		add(autoConfigRadio, 0, row, 5, 1);
		row++;

		Label labelPacUrl = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.9") + ":");
		GridPane.setHalignment(labelPacUrl, HPos.RIGHT);
		pacUrlField = new FilteredTextField();
		GridPane.setHgrow(pacUrlField, Priority.ALWAYS);
		add(labelPacUrl, 0 + 1, row);
		add(pacUrlField, 0 + 2, row, 3, 1);
		row++;

		Label labelTslDscr = new Label(LocalizedStrings.getString("UserPreferencesProxyPanel.14"));
		labelTslDscr.setMinWidth(Region.USE_PREF_SIZE);
		// A fifteen-pixel top margin separates this second section from the proxy modes.
		GridPane.setMargin(labelTslDscr, new Insets(5 * 3, 0, 0, 0));
		add(labelTslDscr, 0, row, 5, 1);
		row++;
		Separator separatorLabelTslDscr = new Separator();
		add(separatorLabelTslDscr, 0, row, 5, 1);
		row++;
		ignoreLocalCheckBox = new CheckBox(LocalizedStrings.getString("UserPreferencesProxyPanel.15"));
		add(ignoreLocalCheckBox, 0 + 2, row, 3, 1);
	}

	/**
	 * Replaces any earlier action handler on the radios and checkboxes, but leaves the mouse-click
	 * handler set in the constructor in place.
	 */
	void setActionHandler(EventHandler<ActionEvent> actionHandler) {
		systemProxyRadio.setOnAction(actionHandler);
		manualProxyRadio.setOnAction(actionHandler);
		autoConfigRadio.setOnAction(actionHandler);
		directRadio.setOnAction(actionHandler);
		authCheckBox.setOnAction(actionHandler);
		ignoreLocalCheckBox.setOnAction(actionHandler);
	}

	void setKeyHandler(EventHandler<? super Event> keyHandler) {
		// Only the text inputs get the key handler; radios and checkboxes report through the
		// action handler instead.
		proxyHostField.setOnKeyPressed(keyHandler);
		portField.setOnKeyPressed(keyHandler);
		usernameField.setOnKeyPressed(keyHandler);
		passwordField.setOnKeyPressed(keyHandler);
		pacUrlField.setOnKeyPressed(keyHandler);
	}

	void loadPreferences() {
		proxyHostField.setText(AppPreferences.getProxyManualServer());
		portField.setIntValue(AppPreferences.getProxyManualPort());
		authCheckBox.setSelected(AppPreferences.isProxyManualAuth());
		usernameField.setText(AppPreferences.getProxyManualUsername());
		passwordField.setText(AppPreferences.getProxyManualPassword());
		pacUrlField.setText(AppPreferences.getProxyAutoUrl());
		ignoreLocalCheckBox.setSelected(AppPreferences.isTslProxyEnabled());

		// The mode is applied last, after the auth checkbox is loaded, because applyManualProxy
		// reads that checkbox to decide whether username and password are enabled.
		selectMode(AppPreferences.getProxyType());
	}

	// proxy modes as ProxySettings applies them: 1 manual, 2 auto-config, 3 system, other direct
	List<String> validate() {
		List<String> errors = new ArrayList<>();
		int proxyType = getSelectedMode();
		// Blank means empty after trimming. For example, manual mode with a blank host, auth
		// ticked and a blank username gives two messages. System and direct modes never add
		// errors, and an empty list means the input is valid.
		if (proxyType == 1) {
			if (proxyHostField.getText().trim().isEmpty()) {
				errors.add(LocalizedStrings.getString("UserPreferencesProxyPanel.10"));
			}
			if (authCheckBox.isSelected() && usernameField.getText().trim().isEmpty()) {
				errors.add(LocalizedStrings.getString("UserPreferencesProxyPanel.11"));
			}
		} else if (proxyType == 2) {
			if (pacUrlField.getText().trim().isEmpty()) {
				errors.add(LocalizedStrings.getString("UserPreferencesProxyPanel.12"));
			}
		}
		return errors;
	}

	void savePreferences() {
		// Fields of every mode are saved whatever mode is selected, so switching back later
		// restores earlier values.
		AppPreferences.setProxyType(getSelectedMode());

		AppPreferences.setProxyManualServer(proxyHostField.getText());
		AppPreferences.setProxyManualPort(portField.getIntValue());
		AppPreferences.setProxyManualAuth(authCheckBox.isSelected());
		AppPreferences.setProxyManualUsername(usernameField.getText());
		AppPreferences.setProxyManualPassword(passwordField.getText());

		AppPreferences.setProxyAutoUrl(pacUrlField.getText());
		AppPreferences.setTslProxyEnabled(ignoreLocalCheckBox.isSelected());
	}


	@Override // EventHandler
	public void handle(Event event) {
		Object source = event.getSource();
		// Sources are compared by identity with the panel's own controls, and any other source is
		// ignored.
		if (source == systemProxyRadio) {
			// false here because the click has already selected the radio, so only the enabled
			// states need changing.
			applySystemProxy(false);
		} else if (source == manualProxyRadio) {
			applyManualProxy(false);
		} else if (source == autoConfigRadio) {
			applyAutoConfigProxy(false);
		} else if (source == directRadio) {
			applyDirectProxy(false);
		} else if (source == authCheckBox) {
			// The auth fields follow the checkbox directly; a disabled checkbox gets no clicks, so
			// this happens only in manual mode.
			setAuthFieldsDisabled(!authCheckBox.isSelected());
		}
	}

	private void applySystemProxy(boolean signal) {
		// signal is true only from selectMode, where the radio has to be selected in code.
		if (signal) {
			systemProxyRadio.setSelected(true);
		}
		setManualFieldsDisabled(true);
		setPacUrlDisabled(true);
		setAuthFieldsDisabled(true);
	}

	private void applyManualProxy(boolean signal) {
		if (signal) {
			manualProxyRadio.setSelected(true);
		}
		setManualFieldsDisabled(false);
		setPacUrlDisabled(true);
		// Credentials are enabled only when auth is also ticked; for example, manual mode with
		// auth unticked leaves username and password disabled.
		setAuthFieldsDisabled(!authCheckBox.isSelected());
	}

	private void setManualFieldsDisabled(boolean disabled) {
		proxyHostField.setDisable(disabled);
		portField.setDisable(disabled);
		// The auth checkbox belongs to the manual group, so it is disabled in every other mode.
		authCheckBox.setDisable(disabled);
	}

	private void setAuthFieldsDisabled(boolean disabled) {
		usernameField.setDisable(disabled);
		passwordField.setDisable(disabled);
	}

	private void applyAutoConfigProxy(boolean signal) {
		if (signal) {
			autoConfigRadio.setSelected(true);
		}
		setManualFieldsDisabled(true);
		setPacUrlDisabled(false);
		setAuthFieldsDisabled(true);
	}

	private void setPacUrlDisabled(boolean disabled) {
		pacUrlField.setDisable(disabled);
	}

	private void applyDirectProxy(boolean signal) {
		if (signal) {
			directRadio.setSelected(true);
		}
		setManualFieldsDisabled(true);
		setPacUrlDisabled(true);
		setAuthFieldsDisabled(true);
	}


	public int getSelectedMode() {
		// 3 (system) is also returned when no radio is selected.
		int selected = 3;
		// Checked in the order manual, auto-config, direct; because the group allows at most one
		// selection, the order does not change the result.
		if (manualProxyRadio.isSelected()) {
			selected = 1;
		} else if (autoConfigRadio.isSelected()) {
			selected = 2;
		} else if (directRadio.isSelected()) {
			selected = 0;
		}
		return selected;
	}

	public void selectMode(int type) {
		// Each branch both selects its radio and sets the enabled states, whereas handle only
		// updates the states.
		if (type == 1) {
			applyManualProxy(true);
		} else if (type == 2) {
			applyAutoConfigProxy(true);
		} else if (type == 3) {
			applySystemProxy(true);
		} else {
			// Any other type, including 0, is direct, as ProxySettings applies it.
			applyDirectProxy(true);
		}
	}
}
