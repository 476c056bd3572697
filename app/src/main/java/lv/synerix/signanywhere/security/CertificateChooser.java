/*
 * Shows certificate rows in a modal JavaFX table and lets the user pick one for signing, or just
 * browse tokens when opened on its own. selectCertificate builds rows from the given entries and
 * skips the dialog when a single acceptable row exists. Otherwise it shows the chooser on the FX
 * thread, and a non-FX caller waits on lock meanwhile. Small handler classes send buttons, keys
 * and selection changes back into dismiss, refresh, confirmSelection, openPinTool and
 * updateDetails. The selected field carries the result: confirmSelection sets it, dismiss clears
 * it, and selectCertificate returns whatever it holds at the end.
 */
package lv.synerix.signanywhere.security;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.SignatureContext;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.MessagePane;
import lv.synerix.signanywhere.dialog.NodeUtils;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.installer.AppInstaller;
import lv.synerix.signanywhere.installer.DependencyInfo;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.pasts.eme.security.CertificateEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CertificateChooser
        extends StageDialog
        implements OverlayProvider {

    /**
     * Monitor that a non-FX caller of selectCertificate waits on while the dialog runs on the FX
     * thread.
     */
    final Object lock = new Object();
    final SignatureContext owner;
    /**
     * True gives WINDOW_MODAL over the owner stage plus a confirm button; false gives an
     * application-modal browse list with a close button and, on Windows or Mac, the PIN tool
     * button.
     */
    final boolean windowModal;
    final boolean requireSelection;

    private Button confirmButton;
    private Button closeButton;
    private Button pinToolButton;
    TableView<CertificateRow> table;
    private MessagePane detailsPanel;
    private LoadingOverlay overlay;

    /**
     * Dialog result: set by confirmSelection, reset to null by dismiss, read by selectCertificate
     * once the dialog is done.
     */
    private CertificateRow selected = null;

    static final Logger logger =
        LogManager.getLogger(CertificateChooser.class);

    /**
     * Only stores state; buildUi must run before anything touches stage, table or the buttons.
     */
    private CertificateChooser(final SignatureContext owner,
            final boolean windowModal, final boolean requireSelection) {
        super();

        this.owner = owner;
        this.windowModal = windowModal;
        this.requireSelection = requireSelection;
    }

    /**
     * Standalone list with no owner window, application-modal, with no confirm button. refreshLater
     * queues the loading before showCenteredAndWait blocks in showAndWait.
     */
    public static void show() {
        final CertificateChooser chooser =
                new CertificateChooser(null, false, false);
        chooser.buildUi(LocalizedStrings.getString("CertificateListContainer.1"));
        chooser.refreshLater();
        chooser.showCenteredAndWait();
    }

    public static CertificateRow selectCertificate(final SignatureContext owner,
            final boolean requireSelection, final CertificateEntry[] certs,
            final String title) {
        // Shortcut: exactly one row that is STATUS_VALID, or STATUS_WARNING with no notification
        // needed, is returned at once without a dialog. Two rows, or one expired row, go on to the
        // dialog.
        final List<CertificateRow> rows = toRows(certs);
        if (rows.size() == 1) {
            final CertificateRow row = rows.get(0);
            if (row.getStatus() == CertificateRow.STATUS_VALID) {
                return row;
            }
            if (row.getStatus() == CertificateRow.STATUS_WARNING &&
                    !CertificateStatusMonitor.needsNotification(row)) {
                return row;
            }
        }
        final CertificateChooser chooser =
                new CertificateChooser(owner, true, requireSelection);
        final Runnable task = new ShowChooserRunnable(chooser, title, rows);
        // On the FX thread the runnable runs inline; from any other thread it is queued with
        // runLater and this thread blocks on lock until notified, so the read of selected below
        // comes after the dialog's work.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
            synchronized (chooser.lock) {
                try {
                    logger.debug("wait");
                    chooser.lock.wait();
                } catch (final Exception e) {
                    // An interrupted or failed wait is only logged; the method then returns
                    // whatever selected holds, possibly null.
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return chooser.selected;
    }

    void buildUi(final String title) {
        // The owner stage is used only when a SignatureContext is given; the standalone show
        // passes null and gets no owner.
        super.initStage(owner != null ? owner.getStage() : null,
            windowModal ? Modality.WINDOW_MODAL : Modality.APPLICATION_MODAL);
        stage.setTitle(title);
        stage.setResizable(true);
        table = new TableView<CertificateRow>();
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(false);
        table.setMinHeight(100);
        table.getSelectionModel().selectedItemProperty().addListener(
            new SelectionListener(this));
        // Empty placeholder while rows load; populate replaces it with a message if the list turns
        // out empty.
        table.setPlaceholder(new Text(""));
        // Column indexes 0 to 5 must match the COL_ constants in CertificateColumnValueFactory;
        // the minimum widths add up to 640 of the 740-pixel starting scene width.
        table.getColumns().add(createColumn(
                0, LocalizedStrings.getString("token"), 100));
        table.getColumns().add(createColumn(
                1, LocalizedStrings.getString("CertificateChooser.6"), 100));
        table.getColumns().add(createColumn(
                2, LocalizedStrings.getString("CertificateChooser.7"), 100));
        table.getColumns().add(createColumn(
                3, LocalizedStrings.getString("CertificateChooser.8"), 120));
        table.getColumns().add(createColumn(
                4, LocalizedStrings.getString("CertificateChooser.9"), 120));
        table.getColumns().add(createColumn(
                5, LocalizedStrings.getString("CertificateListContainer.4"), 100));

        final VBox contentPane = new VBox(4);
        contentPane.getStyleClass().add("content-pane");
        contentPane.setPadding(new Insets(10));
        contentPane.getChildren().addAll(table);
        VBox.setVgrow(table, Priority.ALWAYS);

        detailsPanel = new MessagePane();
        detailsPanel.setMinHeight(140);
        detailsPanel.setFocusTraversable(false);
        contentPane.getChildren().addAll(detailsPanel);

        final Button refreshButton = new Button(
            LocalizedStrings.getString("CertificateChooser.15"));
        refreshButton.setMinWidth(Region.USE_PREF_SIZE);
        refreshButton.setOnAction(new ChooserRefreshHandler(this));

        confirmButton = new Button(
            LocalizedStrings.getString("CertificateChooser.16"));
        confirmButton.setDefaultButton(true);
        confirmButton.setMinWidth(80);
        confirmButton.setOnAction(new ConfirmHandler(this));

        closeButton = new Button(windowModal ?
            LocalizedStrings.getString("CertificateChooser.17") :
            LocalizedStrings.getString("close"));
        closeButton.setCancelButton(true);
        closeButton.setMinWidth(80);
        closeButton.setOnAction(new CancelHandler(this));

        pinToolButton = new Button(LocalizedStrings.getString("CertificateListContainer.7"));
        pinToolButton.setDisable(true);
        pinToolButton.setMinWidth(Region.USE_PREF_SIZE);
        pinToolButton.setTooltip(new Tooltip(LocalizedStrings.getString("CertificateListContainer.8")));
        pinToolButton.setOnAction(new PinToolHandler(this));

        final HBox buttonPane = new HBox(10);
        buttonPane.setAlignment(Pos.CENTER_RIGHT);
        buttonPane.setPadding(new Insets(10));
        buttonPane.getStyleClass().add("button-pane");

        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        if (windowModal) {
            buttonPane.getChildren().addAll(refreshButton, spacer,
                confirmButton, closeButton);
        } else {
            buttonPane.getChildren().addAll(refreshButton, spacer,
                closeButton);
            // Inserting at index 1 puts the PIN tool button right after refresh and before the
            // spacer, so both stay on the left.
            if (SystemUtils.isWindows || SystemUtils.isMac) {
                buttonPane.getChildren().add(1, pinToolButton);
            }
        }

        final VBox box = new VBox();
        box.getChildren().addAll(contentPane, buttonPane);
        VBox.setVgrow(contentPane, Priority.ALWAYS);

        overlay = new LoadingOverlay();

        // The overlay sits above the content in the stack; tasks given this chooser as
        // OverlayProvider reach it through getOverlay.
        final StackPane rootPane = new StackPane();
        rootPane.getChildren().addAll(box, overlay);
        StackPane.setAlignment(box, Pos.TOP_LEFT);
        rootPane.getStyleClass().add("SA_THEME");
        final Scene scene = new Scene(rootPane, 740, 400);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);

        stage.sizeToScene();
        table.addEventHandler(KeyEvent.KEY_PRESSED,
            new EscapeKeyHandler(this));
    }

    /**
     * Each column gets its own index-keyed value factory and a new CertificateCellFactory; sorting
     * is off so rows stay in the order populate set.
     */
    private TableColumn<CertificateRow, String> createColumn(
            final int column, final String text, final int width) {
        final TableColumn<CertificateRow, String> col =
                new TableColumn<>(text);
        col.setCellValueFactory(new CertificateColumnValueFactory(column));
        col.setCellFactory(new CertificateCellFactory());
        col.setMinWidth(width);
        col.setEditable(false);
        col.setSortable(false);
        return col;
    }

    @Override
    public LoadingOverlay getOverlay() {
        return overlay;
    }

    @Override
    public void dismiss() {
        // Clearing selected first makes a cancelled dialog return null from selectCertificate,
        // even after a failed confirm stored a row.
        selected = null;
        stage.close();
    }

    /**
     * showAndWait blocks until the stage closes, so work queued earlier with runLater, such as
     * refreshLater, runs while it waits.
     */
    final void showCenteredAndWait() {
        center();
        stage.showAndWait();
    }

    /**
     * Rebuilds the details pane: primary text, a link with a fixed label when secondary info
     * exists, then tertiary text. The PIN tool button is enabled only for two-year certificates; a
     * null row clears the pane and disables it.
     */
    void updateDetails(final CertificateRow row) {
        boolean pinToolDisabled = true;
        detailsPanel.clear();
        if (row != null) {
            detailsPanel.addParagraph(row.getPrimaryInfo());
            if (row.getSecondaryInfo() != null) {
                detailsPanel.addLink(LocalizedStrings.getString("CertificateListContainer.9"), row.getSecondaryInfo());
            }
            if (row.getTertiaryInfo() != null) {
                detailsPanel.addParagraph(row.getTertiaryInfo());
            }
            if (CertificateStatusMonitor.isTwoYearCertificate(row)) {
                pinToolDisabled = false;
            } else if (CertificateStatusMonitor.isRenewable(row)) {
            }
        }
        pinToolButton.setDisable(pinToolDisabled);
    }

    private CertificateRow getSelectedRow() {
        final TableView.TableViewSelectionModel<CertificateRow> model =
                table.getSelectionModel();
        // When selectedItem is null, falls back to selectedItems and accepts it only if it holds
        // exactly one row.
        CertificateRow row = model.getSelectedItem();
        if (row == null) {
            final List<CertificateRow> rows =
                    model.getSelectedItems();
            if (rows != null && rows.size() == 1) {
                row = rows.get(0);
            }
        }
        return row;
    }

    /**
     * Returns true only for a selected row whose status is set and is not an error; otherwise it
     * shows a message and returns false. With ignoreWarnings on a STATUS_NONE row, it runs
     * CertificateActionTask and then checks again with false, so it recurses at most once.
     */
    boolean confirmSelection(final boolean ignoreWarnings) {
        final CertificateRow row = getSelectedRow();
        if (row == null) {
            MessageDialog.showMessage(stage, stage.getTitle(),
                LocalizedStrings.getString("CertificateChooser.18"),
                3, 1);
            return false;
        }
        // Set before the checks, so selected keeps the row even when false is returned.
        selected = row;
        if (row.getStatus() == CertificateRow.STATUS_NONE) {
            if (ignoreWarnings) {
                startOperation(row);
                return confirmSelection(false);
            }
            MessageDialog.showMessage(stage, stage.getTitle(),
                row.getPrimaryInfo(), 3,
                1);
            return false;
        }
        // Errors are invalid, revoked, expired and suspended, shown with tertiary info as details;
        // warning rows pass.
        if (row.isError()) {
            MessageDialog.showMessageWithDetails(stage, stage.getTitle(),
                row.getPrimaryInfo(), row.getTertiaryInfo(),
                4, 1);
            return false;
        }
        return true;
    }

    private void startOperation(final CertificateRow row) {
        // The chooser serves as both dialog and overlay provider; executeAndWait returns only
        // after the task ends, so the recheck sees the row afterwards.
        final NestedLoopTask task = new CertificateActionTask(this, this, row);
        task.executeAndWait();
    }

    /**
     * Posts refresh to the FX queue. It is called before showAndWait, so the list is loaded once
     * the dialog is up.
     */
    protected void refreshLater() {
        Platform.runLater(new RefreshLaterRunnable(this));
    }

    /**
     * Synchronized on the dialog so the refresh button and the queued run don't overlap.
     * executeAndWait blocks until the task ends.
     */
    final synchronized void refresh() {
        final NestedLoopTask task = new RefreshRowsTask(this, this);
        task.executeAndWait();
    }

    void populate(final List<CertificateRow> rows) {
        // Null or empty list shows the two-line message joined with CRLF and disables confirm.
        // Otherwise the first row is selected, which notifies the selection listener, and confirm
        // takes focus so Enter confirms it.
        if (rows == null || rows.isEmpty()) {
            table.setPlaceholder(new Text(
                LocalizedStrings.getString("EDOCSignatureWizard.2") +
                "\r\n" + LocalizedStrings.getString("EDOCSignatureWizard.4")));
            table.getItems().clear();
            table.getSelectionModel().clearSelection();
            confirmButton.setDisable(true);
        } else {
            table.getItems().setAll(rows);
            table.getSelectionModel().selectFirst();
            confirmButton.setDisable(false);
            confirmButton.requestFocus();
        }
        NodeUtils.refreshTable(table);
    }

    /**
     * Acts only on a selected row that CertificateStatusMonitor does not report as renewable.
     */
    final void openPinTool() {
        final CertificateRow row = getSelectedRow();
        if (row != null && !CertificateStatusMonitor.isRenewable(row)) {
            launchPinTool();
        }
    }

    private void launchPinTool() {
        try {
            // Checks the installed EID product version against the eid version from
            // DependencyInfo; with no eid version listed the check is skipped. If nothing is
            // installed or isNewerVersion(installed, listed) is true, a message naming both
            // versions is shown instead of launching; a missing installed version shows a
            // localized placeholder.
            final DependencyInfo deps = DependencyInfo.load();
            final String eidVersion = deps.getVersion("eid");
            if (eidVersion != null && eidVersion.length() != 0) {
                final String currentVersion = SystemUtils.getProductVersion("EID");
                if (currentVersion == null || AppInstaller.isNewerVersion(currentVersion, eidVersion)) {
                    final String current = currentVersion != null ?
                        currentVersion : LocalizedStrings.getString("CertificateListContainer.20");
                    final String details = MessageFormat.format(LocalizedStrings.getString("CertificateListContainer.21"), eidVersion, current);
                    MessageDialog.showMessageWithDetails(stage, stage.getTitle(),
                        LocalizedStrings.getString("CertificateListContainer.22"), details,
                        3, 1);
                    return;
                }
            }
            SystemUtils.launchPinTool();
        } catch (final Exception e) {
            logger.error(e.getMessage(), e);
            ErrorReportDialog.showError(stage,
                LocalizedStrings.getString("CertificateListContainer.23"), e);
        }
    }

    /**
     * Null or empty certs loads every token certificate and refreshes all statuses; on failure the
     * result is empty if listing failed, or the listed rows unrefreshed if refreshAll failed.
     */
    static List<CertificateRow> toRows(final CertificateEntry[] certs) {
        List<CertificateRow> rows = new ArrayList<>();
        if (certs == null || certs.length == 0) {
            try {
                rows = CertificateStatusMonitor.listTokenCertificates(false);
                CertificateStatusMonitor.refreshAll(rows, false);
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            for (final CertificateEntry cert : certs) {
                final CertificateRow row = new CertificateRow(cert);
                // Only a single given entry has its status refreshed here; with two or more, each
                // row keeps STATUS_NONE.
                if (certs.length == 1) {
                    CertificateStatusMonitor.refreshStatus(row, true);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
