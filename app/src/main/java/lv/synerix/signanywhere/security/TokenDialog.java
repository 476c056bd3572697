/*
 * Builds and runs the modal token administration window: a combo box of tokens, a table of the
 * selected token's certificates, and buttons to refresh, unblock the PIN, change the PIN and
 * close. show builds the scene, defers token loading through Platform.runLater and blocks in
 * showAndWait. TokenListTask fills the combo box and selects its first entry. The selection
 * listener then calls updateButtons, which derives the table contents and button states from the
 * current selection. The helper classes reach the package-private tokenComboBox directly.
 */
package lv.synerix.signanywhere.security;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.synerix.signanywhere.BusyOverlay;
import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.resource.Images;
import lv.synerix.signanywhere.resource.Stylesheets;
import lv.synerix.signanywhere.ui.DialogBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TokenDialog extends DialogBase implements DialogHost {
	/**
	 * Package-visible so that TokenListTask can log failures through it.
	 */
	static final Logger LOG = LogManager.getLogger(TokenDialog.class);

	// token selection
	ComboBox<TokenEntry> tokenComboBox;

	// key table
	private TableView<CryptoTokenCertificate> certTable;

	private Button refreshButton;

	private Button unlockButton;

	private Button changePinButton;

	private Button closeButton;

	/**
	 * Layered above the main content in a StackPane and returned by getOverlay as this dialog's
	 * DialogHost overlay.
	 */
	private BusyOverlay overlay;

	/**
	 * Builds the stage as application-modal under owner and returns only after the window closes.
	 * Loading is queued with runLater rather than called directly, so the token query starts once
	 * the event loop runs inside showAndWait, not during scene construction.
	 */
	public static void show(Stage owner) {
		TokenDialog controller = new TokenDialog();
		controller.buildScene(owner, Modality.APPLICATION_MODAL);
		controller.loadTokensLater();
		controller.stage.showAndWait();
	}

	/**
	 * Private, so instances come only from show, which runs buildScene before any handler can use
	 * the fields.
	 */
	private TokenDialog() {}

	@Override
	protected void buildScene(Stage owner, Modality modality) {
		// Runs first because everything below configures stage, which DialogBase provides.
		super.buildScene(owner, modality);

		stage.setTitle(Localization.getString("PINAdminContainer.0"));
		stage.setMinWidth(550);
		stage.setMinHeight(450);

		/*
		 * token selection
		 */
		tokenComboBox = new ComboBox<TokenEntry>();
		tokenComboBox.setVisibleRowCount(3);
		tokenComboBox.setMinWidth(300);
		// The listener is attached before any items exist, so every later value change, including
		// the selectFirst in TokenListTask, refreshes the table and buttons.
		tokenComboBox.valueProperty().addListener(new TokenSelectionListener(this));

		refreshButton = new Button(Localization.getString("PINAdminPanel.2"),
				new ImageView(Images.load("resources/images/refresh.png")));
		refreshButton.setTooltip(new Tooltip(Localization.getString("PINAdminPanel.3")));
		refreshButton.setOnAction(new RefreshClickHandler(this));

		HBox tokenPane = new HBox(5);
		HBox.setHgrow(tokenComboBox, Priority.ALWAYS);
		// Both the combo box and its row grow horizontally, so extra width goes to the combo box
		// rather than the refresh button.
		HBox.setHgrow(tokenPane, Priority.ALWAYS);
		tokenPane.getChildren().addAll(tokenComboBox, refreshButton);

		VBox tokenVBox = new VBox(5);
		tokenVBox.setPadding(new Insets(10, 10, 0, 10));
		tokenVBox.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		tokenVBox.getChildren().addAll(new Label(Localization.getString("PINAdminPanel.0")), tokenPane);

		/*
		 * key table
		 */
		certTable = new TableView<CryptoTokenCertificate>();
		TableColumn<CryptoTokenCertificate, String> subjectColumn = new TableColumn<CryptoTokenCertificate, String>(Localization.getString("CertificateChooser.6"));
		TableColumn<CryptoTokenCertificate, String> issuerColumn = new TableColumn<CryptoTokenCertificate, String>(Localization.getString("CertificateChooser.7"));
		TableColumn<CryptoTokenCertificate, String> expiryColumn = new TableColumn<CryptoTokenCertificate, String>(Localization.getString("CertificateChooser.8"));
		TableColumn<CryptoTokenCertificate, String> nameColumn = new TableColumn<CryptoTokenCertificate, String>(Localization.getString("CertificateChooser.9"));

		// The columns are inserted at fixed indexes 0 to 3, and the width and sort settings below
		// address them by the same indexes, so a reordering here must be mirrored there.
		certTable.getColumns().add(0, subjectColumn);
		certTable.getColumns().add(1, issuerColumn);
		certTable.getColumns().add(2, expiryColumn);
		certTable.getColumns().add(3, nameColumn);
		certTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		certTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		certTable.setEditable(false);
		// An empty Text placeholder keeps the table blank instead of showing JavaFX's default
		// no-content message.
		certTable.setPlaceholder(new Text(""));

		subjectColumn.setCellValueFactory(new SubjectCellFactory(this));
		issuerColumn.setCellValueFactory(new IssuerCellFactory(this));
		expiryColumn.setCellValueFactory(new ExpiryCellFactory(this));
		nameColumn.setCellValueFactory(new DisplayNameCellFactory(this));

		certTable.getColumns().get(0).setPrefWidth(100);
		certTable.getColumns().get(0).setSortable(false);
		certTable.getColumns().get(1).setPrefWidth(100);
		certTable.getColumns().get(1).setSortable(false);
		certTable.getColumns().get(2).setPrefWidth(100);
		certTable.getColumns().get(2).setSortable(false);
		certTable.getColumns().get(3).setPrefWidth(100);
		certTable.getColumns().get(3).setSortable(false);

		VBox keyPane = new VBox();
		keyPane.setPadding(new Insets(10, 10, 10, 10));
		keyPane.getChildren().add(new Label(Localization.getString("PINAdminPanel.4")));
		keyPane.getChildren().add(certTable);
		VBox.setVgrow(keyPane, Priority.ALWAYS);

		unlockButton = new Button(Localization.getString("PINAdminPanel.5"));
		unlockButton.setMinWidth(80);
		// The PIN handlers read the selection at click time, so no token is captured here.
		unlockButton.setOnAction(new UnblockPinHandler(this));

		changePinButton = new Button(Localization.getString("PINAdminPanel.6"));
		changePinButton.setMinWidth(80);
		changePinButton.setOnAction(new ChangePinHandler(this));

		closeButton = new Button(Localization.getString("close"));
		closeButton.setMinWidth(80);
		// Marked as the cancel button, so Escape triggers the same action as clicking Close.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new ControllerActionHandler(this));

		HBox buttonPane = new HBox(5);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.setPadding(new Insets(10, 10, 10, 10));

		buttonPane.getChildren().addAll(unlockButton, changePinButton, closeButton);

		VBox mainVBox = new VBox();
		mainVBox.getChildren().addAll(tokenVBox, keyPane, buttonPane);

		overlay = new BusyOverlay();

		StackPane mainPane = new StackPane();
		// The overlay is added after mainVBox, so it is drawn on top and can cover the controls.
		mainPane.getChildren().addAll(mainVBox, overlay);
		StackPane.setAlignment(mainVBox, Pos.TOP_LEFT);

		mainPane.getStyleClass().add("SA_THEME");
		// Runs before any token is loaded: the combo box is empty, so this disables it and both
		// PIN buttons and clears the table.
		updateButtons();

		Scene scene = new Scene(mainPane);
		scene.getStylesheets().add(Stylesheets.get());
		stage.setScene(scene);
	}

	/**
	 * enable is true when the combo box holds at least one entry, and selected stays null when the
	 * list is empty or nothing is chosen. For example, after TokenListTask adds two entries and
	 * selects the first, that entry's certificates fill the table and both buttons are enabled.
	 * After clearTokens, everything is disabled and emptied again.
	 */
	final synchronized void updateButtons() {
		boolean enable = tokenComboBox.getItems().size() != 0;
		boolean pinChangeSupported = true;
		TokenEntry selected = null;

		if (enable) {
			tokenComboBox.setDisable(false);

			selected = tokenComboBox.getSelectionModel().getSelectedItem();
			if (selected != null && selected.getLabel().toLowerCase().contains("eparaksts")) {
				// no restriction is applied to eParaksts tokens
			}
		} else {
			tokenComboBox.setDisable(true);
		}

		if (selected != null) {
			List<CryptoTokenCertificate> certificates = selected.getCertificates();
			// The table shows the selected token's certificates and is emptied when none is selected.
			certTable.setItems(FXCollections.observableArrayList(certificates));
		} else {
			certTable.getItems().clear();
		}

		// Unblock needs a non-empty list and a selection; change-PIN needs only a selection, which
		// already implies a non-empty list.
		unlockButton.setDisable(!enable || selected == null || !pinChangeSupported);
		changePinButton.setDisable(selected == null);
	}

	private void loadTokensLater() {
		Platform.runLater(new LoadTokensRunnable(this));
	}

	final synchronized void loadTokens() {
		// Each call starts a new TokenListTask, with this dialog as both the target to fill and
		// its DialogHost.
		new TokenListTask(this, this).start();
	}

	protected void clearTokens() {
		// updateButtons is called directly, so the disabled state and empty table follow
		// immediately.
		tokenComboBox.getItems().clear();
		updateButtons();
	}

	@Override
	public void close() {
		// Closing the stage ends the showAndWait call in show.
		super.stage.close();
	}

	public Stage getStage() {
		return super.stage;
	}

	@Override
	public BusyOverlay getOverlay() {
		return overlay;
	}
}
