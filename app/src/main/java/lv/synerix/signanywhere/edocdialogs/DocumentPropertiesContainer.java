/*
 * Shows document properties in a modal window with one tab, which at present holds only the
 * version field, and a close button. The static show method builds the dialog and calls initStage,
 * which lays out the scene and blocks in showAndWait until dismiss closes the stage, either from
 * the button or from the ESC key.
 */
package lv.synerix.signanywhere.edocdialogs;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signable.Edoc2DocProperties;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows signable document properties/metadata.
 *
 */
public final class DocumentPropertiesContainer extends StageDialog {

	private static final Logger logger = LogManager.getLogger(DocumentPropertiesContainer.class);

	private Button closeButton;

	/**
	 * Set once by the constructor and read by initStage when the properties tab is filled.
	 */
	private Edoc2DocProperties document;

	/**
	 * Constructs properties container.
	 *
	 * @param document document.
	 */
	DocumentPropertiesContainer(final Edoc2DocProperties document) {
		super();
		this.document = document;
	}

	/**
	 * Shows dialog. Modal. Can be closed with ESC key.
	 *
	 * @param stage parent stage.
	 * @param document document.
	 */
	public static void show(
			final Stage stage,
			final Edoc2DocProperties document) {
		// Returns only after the window is closed, since initStage ends with showAndWait.
		new DocumentPropertiesContainer(document).initStage(stage, Modality.WINDOW_MODAL);
	}

	@Override
	protected void initStage(
			final Stage owner,
			final Modality modality) {
		super.initStage(owner, modality);
		stage.setTitle(LocalizedStrings.getString("EDocPropertiesContainer.0"));
		stage.setWidth(550);
		stage.setHeight(450);

		TabPane tabPane = new TabPane();
		// UNAVAILABLE hides the close control on the tab, so the single tab cannot be removed.
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		// Lets the tab pane take all extra height, keeping the button row at its preferred size at
		// the bottom.
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		tabPane.getTabs().add(createPropertiesTab(document));

		this.closeButton = new Button(LocalizedStrings.getString("close"));
		closeButton.setMinWidth(80);
		// Marking it as the cancel button makes the ESC key fire it, which is how the dialog
		// closes on ESC.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new PropertiesCloseHandler(this));

		HBox buttonPane = new HBox();
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.setPadding(new Insets(10));
		buttonPane.getChildren().add(closeButton);

		VBox contentPane = new VBox();
		contentPane.getChildren().addAll(tabPane, buttonPane);
		contentPane.getStyleClass().add("SA_THEME");

		final Scene scene = new Scene(contentPane);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());

		stage.setScene(scene);
		// Blocks the calling thread here until dismiss closes the stage.
		stage.showAndWait();
	}

	/**
	 * Initializes properties tab.
	 *
	 * @param document document.
	 * @return properties tab.
	 */
	private Tab createPropertiesTab(final Edoc2DocProperties document) {
		Tab propertiesTab = new Tab();
		propertiesTab.setText(LocalizedStrings.getString("PdfPropertiesContainer.3"));

		FormGrid fb = new FormGrid();
		fb.setPadding(new Insets(10));

		// The cast assumes FormGrid.addInput returns a TextField for this label; any other node
		// type would throw ClassCastException.
		TextField eDocversion = (TextField) fb.addInput(LocalizedStrings.getString("EDOCPropertiesContainer.10"));
		eDocversion.setText(document.getVersion());

		propertiesTab.setContent(fb);
		return propertiesTab;

	}

	@Override
	public void dismiss() {
		stage.close();
	}
}
