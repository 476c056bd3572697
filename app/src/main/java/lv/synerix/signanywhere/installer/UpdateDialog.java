/*
 * Modal dialog that shows the update state held by the singleton UpdateManager and lets the user
 * move it forward. Once attached, the manager calls updateForState() on each accepted state change
 * and calls bindTask() to tie the progress bar and message to the running task. The dialog calls
 * back into the manager through its action, cancel and close buttons. updateForState() switches
 * between an info pane (message, action button, warnings, dependency panel) and a progress pane,
 * and reloads the dependency panel each time. Closing detaches the dialog and, in exit mode, ends
 * the application.
 */
package lv.synerix.signanywhere.installer;

import static lv.synerix.signanywhere.LocalizedStrings.getString;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LifecycleManager;
import lv.synerix.signanywhere.LifecycleManager.LifecycleStatus;
import lv.synerix.signanywhere.LifecycleResult;
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for installation update check and download.
 */
public class UpdateDialog extends StageDialog implements OverlayProvider {

	/**
	 * Package-visible so that UpdateTask can log its errors here.
	 */
	static final Logger log = LogManager.getLogger(UpdateDialog.class);

	private Button closeButton;
	private VBox infoPane;
	private VBox progressPane;
	private Label messageLabel;
	private Label warningLabel;
	private Label progressLabel;
	private Label taskMessageLabel;
	private Label detailLabel;
	private Label lifecycleWarning;
	private DependencyPanel dependencyPanel;
	private ProgressBar progressBar;
	private Button actionButton;
	private Button stopButton;
	private LoadingOverlay overlay;
	/**
	 * In exit mode, the close button reads as exit, the lifecycle check in the result state is
	 * skipped, and dismiss() ends the application.
	 */
	private final boolean exitOnClose;
	
	/**
	 * Show the update dialog.
	 * @param owner owner window
	 */
	public static void show(Stage owner) {
		UpdateDialog.showDialog(owner, false);
	}
	
	/**
	 * Show the update dialog.
	 * @param owner owner window
	 * @param exitOnClose whether the application exits when the dialog is closed
	 */
	public static void showDialog(Stage owner, boolean exitOnClose) {
		UpdateDialog dlg = new UpdateDialog(exitOnClose);
		dlg.initStage(owner, Modality.APPLICATION_MODAL);
		
		UpdateManager umgr = UpdateManager.getInstance();
		// Fills the panes for the current state before attaching. Attaching alone only binds a
		// running task and replays a pending error; it does not refresh any labels.
		dlg.updateForState(umgr.getState());
		umgr.attachDialog(dlg);
		
		// Blocks the caller until the stage is hidden.
		dlg.stage.showAndWait();
	}
	
	private UpdateDialog(boolean exitOnClose) {
		super();
		this.exitOnClose = exitOnClose;
	}
	
	/**
	 * Build the dialog content.
	 * @param owner owner window
	 */
	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);
        stage.setTitle(getString("CheckForUpdateDialog.0"));
        stage.setMinWidth(560);
        stage.setMinHeight(400);
		VBox rootPane;
		HBox btnPane;

		//CONTENT
		Label app = new Label();
		app.getStyleClass().add("title");
		app.setText(MessageFormat.format(getString("AboutContainer.2"), SignAnywhere.getTitle(), SignAnywhere.getProductVersion()));
		
		//INFO PANEL
		infoPane = new VBox(4);
		messageLabel = new Label();
		messageLabel.setWrapText(true);
		detailLabel = new Label();
		detailLabel.setWrapText(true);
		actionButton = new Button();
		warningLabel = new Label();
		warningLabel.setWrapText(true);
		warningLabel.getStyleClass().add("update-warning");
		String lifecycleMessage = MessageFormat.format(getString("CheckForUpdateDialog.1"), SignAnywhere.getTitle());
		lifecycleWarning = new Label(lifecycleMessage);
		lifecycleWarning.setWrapText(true);
		lifecycleWarning.getStyleClass().addAll("lifecycle-warning", "padding-top-10");
		
		dependencyPanel = new DependencyPanel();
		
		infoPane.getChildren().addAll(messageLabel, detailLabel, actionButton,
				warningLabel, lifecycleWarning, dependencyPanel);
		//-- ACTIONS
		actionButton.setOnAction(e -> performAction());
		
		//PROGRESS PANEL
		progressPane = new VBox(4);
		progressLabel = new Label();
		progressLabel.setWrapText(true);
		progressBar = new ProgressBar();
		progressBar.setPrefHeight(18);
		// The bar stretches with the progress pane, and the StackPane below draws the task message
		// on top of it.
		progressBar.prefWidthProperty().bind(progressPane.widthProperty());
		taskMessageLabel = new Label();
		
		StackPane fpbPane = new StackPane();
		fpbPane.getChildren().addAll(progressBar, taskMessageLabel);
		
		stopButton = new Button(getString("cancel"));
		progressPane.getChildren().addAll(progressLabel, fpbPane, stopButton);
		// Starts hidden; updateForState() decides which pane shows.
		progressPane.setVisible(false);
		stopButton.setOnAction(e -> cancelDownload());
		//--		
		StackPane contentPane = new StackPane();
		contentPane.setAlignment(Pos.TOP_LEFT);
		// Both panes sit in the same StackPane at the top left, and updateForState() makes exactly
		// one of them visible.
		contentPane.getChildren().addAll(infoPane, progressPane);
		
		//CONTENT PANE
		rootPane = new VBox(10);
		rootPane.setPadding(new Insets(10));
		rootPane.getChildren().addAll(app, contentPane);
		
		VBox.setVgrow(rootPane, Priority.ALWAYS);
		
		//BUTTON BAR
		closeButton = new Button(exitOnClose ? 
				getString("action_exit.name") : getString("close"));
		closeButton.setMinWidth(80);
		// As the cancel button, it also fires on Escape, so that key closes the dialog through
		// dismiss().
		closeButton.setCancelButton(true);
		closeButton.setOnAction(e -> dismiss());
		
		btnPane = new HBox();
		btnPane.setAlignment(Pos.CENTER_RIGHT);
		btnPane.getStyleClass().add("button-pane");
		btnPane.setPadding(new Insets(10));
		btnPane.getChildren().add(closeButton);
		
		//LAYOUT
		VBox content = new VBox();
		content.getChildren().addAll(rootPane, btnPane);
		content.getStyleClass().add("about-box");
		content.getStyleClass().add("SA_THEME");
		
		// The loading overlay lies above all content. getOverlay() exposes it, and this dialog is
		// passed as the host when an UpdateTask runs.
		overlay = new LoadingOverlay();
		StackPane cp = new StackPane();
		cp.getChildren().addAll(content, overlay);
		StackPane.setAlignment(content, Pos.TOP_LEFT);
		cp.getStyleClass().add("SA_THEME");
		
		//SCENE
		final Scene aboutScene = new Scene(cp);
		aboutScene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(aboutScene);
		
		// When shown, starts a check if the manager is still idle.
		stage.setOnShown(new UpdateDialogShownHandler(this));
	}
	
	/**
	 * Get progress overlay.
	 * @return the overlay
	 */
	@Override
	public LoadingOverlay getOverlay() {
		return overlay;
	}
	
	/**
	 * Rebuilds the visible content for one manager state, called from showDialog() and from
	 * UpdateManager.setState() on every accepted change. Checking and downloading show the
	 * progress pane; the other states show the info pane with state-specific texts. In the result
	 * state, unless in exit mode, a lifecycle status other than VALID is resolved first. If it
	 * then reads EOL, this dialog closes and a new one opens in exit mode, returning before any
	 * label changes.
	 */
	protected void updateForState(int state) {
		boolean showProgress = false;
		UpdateComponent info = UpdateManager.getInstance().getUpdateInfo();
		boolean updateAvailable = AppInstaller.isUpdateAvailable(info);
		boolean disableAction = false;
		String detail = "";
				
		if (state == UpdateManager.STATE_IDLE) {
			messageLabel.setText("");
			actionButton.setText(getString("CheckForUpdateDialog.2"));
			
		} else if (state == UpdateManager.STATE_CHECKING) {
			progressLabel.setText(getString("CheckForUpdateDialog.3"));
			showProgress = true;
			
		} else if (state == UpdateManager.STATE_RESULT) {
			if (!exitOnClose && (info != null)) {
				LifecycleResult lr = LifecycleManager.getStatus(info);
				if (!LifecycleStatus.VALID.equals(lr.status)) {
					LifecycleManager.resolveStatus(lr, true);
					if (LifecycleStatus.EOL.equals(lr.status)) {
						dismiss();
						// Deferred with runLater so that the new modal dialog opens only after the
						// current call has returned.
						Platform.runLater(() -> { UpdateDialog.showDialog(null, true); });
						return;
					}
				}
			}
			if (updateAvailable) {
				if (AppInstaller.isUpgradeRequired(info)) {
					messageLabel.setText(MessageFormat.format(getString("CheckForUpdateDialog.16"), 
							info.getDisplayName(), info.getLatestVersion()));
					actionButton.setText(getString("CheckForUpdateDialog.20"));
					if ("CORE".equals(info.getKey())) {
						detail += getString("CheckForUpdateDialog.21");
					}
					// Example: a required upgrade of the CORE component with no local URL gets the
					// CheckForUpdateDialog.21 text, a line break and the .22 text, and the action
					// button is disabled. The same case for another key starts its detail with the
					// line break.
					if (info.getLocalUrl() == null) {
						disableAction = true;
						detail += "\r\n";
						detail += getString("CheckForUpdateDialog.22");
					}
				} else {
					messageLabel.setText(MessageFormat.format(getString("CheckForUpdateDialog.6"), info.getLatestVersion()));
					actionButton.setText(getString("CheckForUpdateDialog.7"));
				}
			} else {
				messageLabel.setText(getString("CheckForUpdateDialog.4"));
				actionButton.setText(getString("CheckForUpdateDialog.5"));
			}
			
		} else if (state == UpdateManager.STATE_DOWNLOADING) {
			progressLabel.setText(getString("CheckForUpdateDialog.8"));
			showProgress = true;
			
		} else if (state == UpdateManager.STATE_PENDING_CONFIRM) {
			if (AppInstaller.isUpgradeRequired(info)) {
				messageLabel.setText(MessageFormat.format(getString("CheckForUpdateDialog.23"), 
						info.getDisplayName(), info.getLatestVersion()));
				actionButton.setText(getString("CheckForUpdateDialog.24"));
			} else {
				messageLabel.setText(MessageFormat.format(getString("CheckForUpdateDialog.9"), info.getLatestVersion()));
				actionButton.setText(getString("CheckForUpdateDialog.10"));
			}
			
		}
		
		actionButton.setDisable(disableAction);
		detailLabel.setText(detail);
		// An empty detail is removed from layout as well as hidden, so it leaves no gap; the
		// warning label below is handled the same way.
		detailLabel.setManaged(detail.length() != 0);
		detailLabel.setVisible(detail.length() != 0);
		
		String warning = "";
		// Shown only while the info pane is visible, an update is available and isInstallMissing()
		// reports true.
		if (updateAvailable && !showProgress && AppInstaller.isInstallMissing()) {
			warning = getString("CheckForUpdateDialog.11");
		}
		warningLabel.setText(warning);
		warningLabel.setManaged(warning.length() != 0);
		warningLabel.setVisible(warning.length() != 0);
		
		// Cancel is offered only during a download, matching the check in cancelDownload().
		stopButton.setVisible(state == UpdateManager.STATE_DOWNLOADING);
		progressPane.setVisible(showProgress);
		infoPane.setVisible(!showProgress);
		// info.getStatus() supplies the expected dependency versions. With no update info, the
		// panel loads them from the dependencies resource instead.
		dependencyPanel.startLoad(info != null ? info.getStatus() : null);
	}
	
	/**
	 * Bind task to this dialog.
	 * @param task task to bind or null to unbind
	 */
	@SuppressWarnings("unchecked")
	public void bindTask(Task<?> task) {
		// Binding makes the bar and label follow the task's progress and message. Passing null, as
		// attachDialog() does for a replaced dialog, releases the previous task.
		if (task != null) {
			progressBar.progressProperty().bind(((Task<UpdateComponent>)task).progressProperty());
			taskMessageLabel.textProperty().bind(((Task<UpdateComponent>)task).messageProperty());
		} else {
			progressBar.progressProperty().unbind();
			taskMessageLabel.textProperty().unbind();
		}
	}
	
    /**
     * Show error dialog in current state.
     * @param state update state
     * @param error throwable to report
     */
    protected void showError(int state, Throwable error) {
        // Only the checking and downloading states have an error text; an error reported in any
        // other state shows nothing.
        if (state == UpdateManager.STATE_CHECKING) {
            ErrorReportDialog.showError(stage, getString("CheckForUpdateDialog.13"), error);
            
        } else if (state == UpdateManager.STATE_DOWNLOADING) {
            ErrorReportDialog.showError(stage, getString("CheckForUpdateDialog.14"), error);
        }
    }

	private void performAction() {
		UpdateManager umgr = UpdateManager.getInstance();
		// Maps the state to its next step: idle starts a check, a result with an update starts the
		// download, a result without one rechecks, and a pending confirmation installs. Checking
		// and downloading do nothing here.
		if (umgr.getState() == UpdateManager.STATE_IDLE) {
			umgr.startCheck();
			
		} else if (umgr.getState() == UpdateManager.STATE_RESULT) {
			//UPDATE INFO AVAILABLE
			if (AppInstaller.isUpdateAvailable(umgr.getUpdateInfo())) {
				umgr.startDownload();
			} else {
				umgr.startCheck();
			}
			
		} else if (umgr.getState() == UpdateManager.STATE_PENDING_CONFIRM) {
			//CONFIRM UPDATE
			runUpdateTask(umgr);
			
		}
	}

	private void runUpdateTask(UpdateManager umgr) {
		// This dialog serves both as the owner used for error reports and as the overlay host.
		UpdateTask task = new UpdateTask(this, this, umgr);
		task.executeAndWait();
	}

	private void cancelDownload() {
		UpdateManager umgr = UpdateManager.getInstance();
		if (umgr.getState() == UpdateManager.STATE_DOWNLOADING) {
			umgr.cancelTask();
		}		
	}

	@Override
	public void dismiss()	{
		// Detaching stops the manager from updating a closed dialog and returns it to its
		// no-dialog handling of results.
		stage.close();
		UpdateManager.getInstance().attachDialog((UpdateDialog)null);
		if (exitOnClose) {
			SignAnywhere.exit();
		}
	}

}
