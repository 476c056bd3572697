/*
 * Modal dialog for administering the PINs of connected tokens. LoadTokensTask fills tokenCombo,
 * and each selection change runs updateControls. updateControls shows that token's certificates in
 * a four-column table and enables the unlock, change-PIN and unblock buttons. Those buttons pass
 * the selected TokenEntry to PaceUnlockTask, to PinChangeDialog with false, or to PinChangeDialog
 * with true. Token loading and the PACE unlock run as NestedLoopTask jobs that get this dialog as
 * their OverlayProvider.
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
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for maintaining token PINs.
 */

public class PinAdminDialog extends StageDialog implements OverlayProvider {

    static final Logger logger = LogManager.getLogger(PinAdminDialog.class);

    /**
     * Package-visible so the handlers and LoadTokensTask can read the selection and replace the
     * items.
     */
    ComboBox<TokenEntry> tokenCombo;
    private TableView<CryptoTokenCertificate> certificateTable;
    private Button refreshButton;
    private Button unlockButton;
    private Button changePinButton;
    private Button unblockPinButton;
    private Button closeButton;
    /**
     * Stacked over the main view in the root StackPane and returned by getOverlay.
     */
    private LoadingOverlay statusPanel;

    /** Shows the PIN administration dialog modally. */
    public static void show(Stage parentStage) {
        // initStage must run first to build the stage and controls. loadTokensLater only queues
        // the load, so it runs once showAndWait has shown the window and started its nested event
        // loop.
        PinAdminDialog dialog = new PinAdminDialog();
        dialog.initStage(parentStage, Modality.APPLICATION_MODAL);
        dialog.loadTokensLater();
        dialog.stage.showAndWait();
    }

    private PinAdminDialog() {
    }

    @Override
    protected void initStage(Stage parentStage, Modality modality) {
        super.initStage(parentStage, modality);
        stage.setTitle(LocalizedStrings.getString("PINAdminContainer.0"));
        stage.setMinWidth(550);
        stage.setMinHeight(450);
        tokenCombo = new ComboBox<TokenEntry>();
        tokenCombo.setVisibleRowCount(3);
        tokenCombo.setMinWidth(300);
        // The listener is attached before any items exist, so the later selectFirst calls in
        // LoadTokensTask.showSlots trigger updateControls.
        tokenCombo.valueProperty().addListener(new TokenSelectionListener(this));
        refreshButton = new Button(LocalizedStrings.getString("PINAdminPanel.2"),
                new ImageView(ImageResources.loadImage("resources/images/refresh.png")));
        refreshButton.setTooltip(new Tooltip(LocalizedStrings.getString("PINAdminPanel.3")));
        refreshButton.setOnAction(new RefreshButtonHandler(this));
        HBox tokenChoice = new HBox(5);
        HBox.setHgrow(tokenCombo, Priority.ALWAYS);
        HBox.setHgrow(tokenChoice, Priority.ALWAYS);
        tokenChoice.getChildren().addAll(tokenCombo, refreshButton);
        VBox tokenSelectionPanel = new VBox(5);
        tokenSelectionPanel.setPadding(new Insets(10, 10, 0, 10));
        tokenSelectionPanel.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        tokenSelectionPanel.getChildren().addAll(new Label(LocalizedStrings.getString("PINAdminPanel.0")), tokenChoice);
        // The columns show subject, issuer, expiry and the describePurpose text, each filled by a
        // Callback from the row's certificate. The table is not editable and allows a single
        // selected row.
        certificateTable = new TableView();
        TableColumn column0 = new TableColumn(LocalizedStrings.getString("CertificateChooser.6"));
        TableColumn column1 = new TableColumn(LocalizedStrings.getString("CertificateChooser.7"));
        TableColumn column3 = new TableColumn(LocalizedStrings.getString("CertificateChooser.8"));
        TableColumn column4 = new TableColumn(LocalizedStrings.getString("CertificateChooser.9"));
        certificateTable.getColumns().add(0, column0);
        certificateTable.getColumns().add(1, column1);
        certificateTable.getColumns().add(2, column3);
        certificateTable.getColumns().add(3, column4);
        certificateTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        certificateTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        certificateTable.setEditable(false);
        certificateTable.setPlaceholder(new Text(""));
        column0.setCellValueFactory(new SubjectColumnCallback(this));
        column1.setCellValueFactory(new IssuerColumnCallback(this));
        column3.setCellValueFactory(new ExpiryColumnCallback(this));
        column4.setCellValueFactory(new CertificateInfoColumnCallback(this));
        // Columns sit at indices 0 to 3 in the order added, so get(0) to get(3) are column0,
        // column1, column3 and column4; none of them is sortable.
        certificateTable.getColumns().get(0).setPrefWidth(100);
        certificateTable.getColumns().get(0).setSortable(false);
        certificateTable.getColumns().get(1).setPrefWidth(100);
        certificateTable.getColumns().get(1).setSortable(false);
        certificateTable.getColumns().get(2).setPrefWidth(100);
        certificateTable.getColumns().get(2).setSortable(false);
        certificateTable.getColumns().get(3).setPrefWidth(100);
        certificateTable.getColumns().get(3).setSortable(false);
        VBox certificatePanel = new VBox();
        certificatePanel.setPadding(new Insets(10));
        certificatePanel.getChildren().add(new Label(LocalizedStrings.getString("PINAdminPanel.4")));
        certificatePanel.getChildren().add(certificateTable);
        VBox.setVgrow(certificatePanel, Priority.ALWAYS);
        unlockButton = new Button(LocalizedStrings.getString("PACEUnlockDialog.0"));
        unlockButton.setMinWidth(80);
        // startPaceUnlock asks for the CAN and starts the unlock.
        unlockButton.setOnAction(event -> startPaceUnlock());
        changePinButton = new Button(LocalizedStrings.getString("PINAdminPanel.5"));
        changePinButton.setMinWidth(80);
        changePinButton.setOnAction(new ChangePinHandler(this));
        unblockPinButton = new Button(LocalizedStrings.getString("PINAdminPanel.6"));
        unblockPinButton.setMinWidth(80);
        unblockPinButton.setOnAction(new UnblockPinHandler(this));
        closeButton = new Button(LocalizedStrings.getString("close"));
        closeButton.setMinWidth(80);
        // As the cancel button, it also fires CloseHandler on the Escape key.
        closeButton.setCancelButton(true);
        closeButton.setOnAction(new CloseHandler(this));
        HBox boxBottom = new HBox(5);
        boxBottom.setAlignment(Pos.CENTER_RIGHT);
        boxBottom.getStyleClass().add("button-pane");
        boxBottom.setPadding(new Insets(10));
        boxBottom.getChildren().addAll(unlockButton, changePinButton, unblockPinButton, closeButton);
        VBox view = new VBox();
        view.getChildren().addAll(tokenSelectionPanel, certificatePanel, boxBottom);
        statusPanel = new LoadingOverlay();
        StackPane rootPanel = new StackPane();
        // The LoadingOverlay is added after the view, so StackPane draws it on top.
        rootPanel.getChildren().addAll(view, statusPanel);
        StackPane.setAlignment(view, Pos.TOP_LEFT);
        rootPanel.getStyleClass().add("SA_THEME");
        // Runs once while the combo is still empty, which disables the combo and all three action
        // buttons until tokens are loaded.
        updateControls();
        Scene scene = new Scene(rootPanel);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
    }

    /**
     * Syncs the combo's enabled state, the certificate table and the action buttons with the
     * current selection. With no selection the table is emptied.
     */
    synchronized final void updateControls() {
        TokenEntry selected = null;
        boolean boolCanPinModify = true;
        // An empty combo is disabled and counts as no selection, whatever the selection model
        // still holds.
        if (tokenCombo.getItems().size() != 0) {
            tokenCombo.setDisable(false);
            selected = tokenCombo.getSelectionModel().getSelectedItem();
            if (selected != null && selected.getLabel().toLowerCase().contains("eparaksts")) {
            }
        } else
            tokenCombo.setDisable(true);
        if (selected != null) {
            // The table gets a new observable list of the token's certificates, so changes to the
            // table's items leave the list returned by getCertificates untouched.
            List<CryptoTokenCertificate> certs = selected.getCertificates();
            certificateTable.setItems(FXCollections.observableArrayList(certs));
        } else {
            certificateTable.getItems().clear();
        }
        // Each action button needs a selected token, so with no selection all three are disabled.
        unlockButton.setDisable(selected == null);
        changePinButton.setDisable(selected == null || !boolCanPinModify);
        unblockPinButton.setDisable(selected == null);
    }

    private void startPaceUnlock() {
        // Nothing happens without a selected token or when requestCan returns null.
        TokenEntry slot = tokenCombo.getSelectionModel().getSelectedItem();
        if(slot == null){
            return;
        }
        String can = PaceUnlockDialog.requestCan(this.stage, slot);
        if (can == null) {
            return;
        }
        // The dialog passes itself both as owner, for messages over its stage, and as
        // OverlayProvider for the running task.
        new PaceUnlockTask(this, this, slot, can).executeAsync();
    }

    private void loadTokensLater() {
        // Deferring through Platform.runLater lets show reach showAndWait before loading starts.
        Platform.runLater(new LoadTokensLaterRunnable(this));
    }

    synchronized final void loadTokens() {
        // Each call starts a new LoadTokensTask; the refresh button calls this directly.
        new LoadTokensTask(this, this).executeAsync();
    }


    protected void clearTokens() {
        // Running updateControls after clearing empties the certificate table and disables the
        // action buttons.
        tokenCombo.getItems().clear();
        updateControls();
    }

    @Override
    public void dismiss() {
        stage.close();
    }

    public Stage getStage() {
        return stage;
    }

    @Override
    public LoadingOverlay getOverlay() {
        // Returns the overlay that NestedLoopTask jobs receive through this OverlayProvider.
        return statusPanel;
    }
}
