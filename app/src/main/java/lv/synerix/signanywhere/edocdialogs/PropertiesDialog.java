/*
 * Shows a window-modal dialog of an eDoc document's properties. Each non-empty property group gets
 * a tab, a template tab is always added, and a close button sits below. showDialog builds the
 * dialog, and initStage lays out the scene and blocks in showAndWait until dismiss closes the
 * stage. Row labels come from LABELS for known keys and from the property set's own description
 * otherwise, and Created and Modified values are reformatted as dates.
 */
package lv.synerix.signanywhere.edocdialogs;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signable.EdocDocProperties;
import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.pasts.eme.edoc.EDOCConstants;
import lv.pasts.eme.edoc.EDOCException;
import lv.pasts.eme.edoc.EDOCProperties;
import lv.pasts.eme.edoc.EDOCTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PropertiesDialog extends StageDialog {

	private static final Logger LOG = LogManager.getLogger(PropertiesDialog.class);

	private Button closeButton;
	private EdocDocProperties document;

	/**
	 * Only stores the document; the UI is built in initStage.
	 */
	PropertiesDialog(EdocDocProperties document) {
		this.document = document;
	}

	/**
	 * The label texts are fetched once, when the class is initialized, and not again for each
	 * dialog.
	 */
	final static Map<String, String> LABELS = new Hashtable<String, String>();
	static {
		LABELS.put("Created", LocalizedStrings.getString("EDOCPropertiesContainer.2"));
		LABELS.put("Language", LocalizedStrings.getString("EDOCPropertiesContainer.3"));
		LABELS.put("Last_Modified_By", LocalizedStrings.getString("EDOCPropertiesContainer.4"));
		LABELS.put("Modified", LocalizedStrings.getString("EDOCPropertiesContainer.5"));
		LABELS.put("Revision", LocalizedStrings.getString("EDOCPropertiesContainer.6"));
		LABELS.put("Title", LocalizedStrings.getString("EDOCPropertiesContainer.7"));
		LABELS.put("Version", LocalizedStrings.getString("EDOCPropertiesContainer.8"));
		LABELS.put("Creator", LocalizedStrings.getString("EDOCPropertiesContainer.9"));
		LABELS.put("eDoc_Format", LocalizedStrings.getString("EDOCPropertiesContainer.10"));
	}

	public static void showDialog(Stage owner, EdocDocProperties document) {
		PropertiesDialog er = new PropertiesDialog(document);
		// initStage ends in showAndWait, so showDialog returns only after the dialog is closed.
		// WINDOW_MODAL blocks input to the owner window only.
		er.initStage(owner, Modality.WINDOW_MODAL);
	}

	@Override
	protected void initStage(Stage owner, Modality modal) {
		super.initStage(owner, modal);
		this.stage.setTitle(LocalizedStrings.getString("EDocPropertiesContainer.0"));
		this.stage.setWidth(550);
		this.stage.setHeight(450);

		TabPane panel = new TabPane();
		panel.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
		VBox.setVgrow(panel, Priority.ALWAYS);
		// Empty groups get no tab. The template tab is added unconditionally, so getTemplate must
		// not return null.
		if (document.getCoreProperties().getSize() > 0) {
			panel.getTabs().add(propertiesTab(document.getCoreProperties()));
		}
		if (document.getBaseProperties().getSize() > 0) {
			panel.getTabs().add(propertiesTab(document.getBaseProperties()));
		}
		if (document.getExtendedProperties().getSize() > 0) {
			panel.getTabs().add(propertiesTab(document.getExtendedProperties()));
		}
		panel.getTabs().add(templateTab(document.getTemplate()));

		closeButton = new Button(LocalizedStrings.getString("close"));
		closeButton.setMinWidth(80);
		// As the cancel button it also fires on Escape, which closes the dialog through
		// CloseHandler.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new CloseHandler(this));

		HBox buttonPanel = new HBox();
		buttonPanel.setAlignment(Pos.CENTER_RIGHT);
		buttonPanel.getStyleClass().add("button-pane");
		buttonPanel.setPadding(new Insets(10));
		buttonPanel.getChildren().add(closeButton);

		VBox container = new VBox();
		container.getChildren().addAll(panel, buttonPanel);

		container.getStyleClass().add("SA_THEME");

		Scene scene = new Scene(container);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		this.stage.setScene(scene);
		// Blocks until dismiss closes the stage. As a JavaFX showAndWait, it must run on the FX
		// application thread.
		this.stage.showAndWait();
	}

	/**
	 * Fills five text fields from the template, in the order they are added to the grid.
	 */
	private Tab templateTab(EDOCTemplate template) {
		Tab tab = new Tab();
		tab.setText(LocalizedStrings.getString("EDOCPropertiesContainer.11"));

		FormGrid uiProperties = new FormGrid();
		uiProperties.setPadding(new Insets(10));

		final javafx.scene.control.TextField description = uiProperties.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.13"));
		final javafx.scene.control.TextField id = uiProperties.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.14"));
		final javafx.scene.control.TextField url = uiProperties.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.15"));
		final javafx.scene.control.TextField organization = uiProperties.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.16"));
		final javafx.scene.control.TextField version = uiProperties.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.17"));

		description.setText(template.getDescription());
		id.setText(template.getID());
		url.setText(template.getURL());
		organization.setText(template.getOrganization());
		version.setText(template.getVersion());

		tab.setContent(uiProperties);
		return tab;
	}

	/**
	 * Adds one row per key, in getKeys order. An EDOCException from labelFor or get is logged at
	 * debug level. When get throws, the row has already been added and its field stays empty.
	 */
	private Tab propertiesTab(EDOCProperties properties) {
		Tab tab = new Tab();
		tab.setText(tabTitle(properties));

		FormGrid labels = new FormGrid();
		labels.setPadding(new Insets(10));

		for (String key : properties.getKeys()) {
			try {
				TextField textField = labels.addInput(labelFor(properties, key));
				String text = properties.get(key);

				// Dates are parsed with EDOCConstants.TIMESTAMP and rewritten in
				// DateFormats.DATE_TIME. If parsing fails, the raw text is shown.
				if ("Created".equals(key) || "Modified".equals(key)) {
					try {
						Date date = EDOCConstants.TIMESTAMP.parse(text);
						text = DateFormats.DATE_TIME.format(date);
					} catch (Exception e) {
						LOG.debug(e.getMessage());
					}
				}
				textField.setText(text);
			} catch (EDOCException e) {
				LOG.debug(e.getMessage());
			}
		}

		tab.setContent(labels);
		return tab;
	}

	/**
	 * LABELS takes precedence. Keys it does not contain use the description that the property set
	 * gives for them.
	 */
	private String labelFor(EDOCProperties properties, String key) {
		if (LABELS.containsKey(key)) {
			return LABELS.get(key);
		} else {
			return properties.getDescription(key);
		}
	}

	/**
	 * Checked in order: core, then base, then extended. Extended groups are titled with their own
	 * name, and anything else gets a generic title.
	 */
	private String tabTitle(EDOCProperties properties) {
		if (properties.isCoreProperties()) {
			return LocalizedStrings.getString("EDOCPropertiesContainer.23");
		} else if (properties.isBaseProperties()) {
			return LocalizedStrings.getString("EDOCPropertiesContainer.24");
		} else if (properties.isExtendedProperties()) {
			return properties.getName();
		} else {
			return LocalizedStrings.getString("EDOCPropertiesContainer.25");
		}
	}

	@Override
	public void dismiss() {
		this.stage.close();
	}
}
