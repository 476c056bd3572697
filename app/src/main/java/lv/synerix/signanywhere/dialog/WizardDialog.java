package lv.synerix.signanywhere.dialog;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.resource.StyleNames;

/**
 * A wizard-style dialog with multiple pages. Pages are registered by name, linked together through their next and
 * previous page ids, and the dialog starts at the page set with {@link #setPageName(String)}.
 */
public class WizardDialog extends StageDialog
{

    /**
     * Public and mutable. WizardPage reads these each time it is asked for a label, so a change
     * here applies to every page that does not override its label getters.
     */
    public static String nextText = LocalizedStrings.getString("WizardDialog.0");
    public static String backText = LocalizedStrings.getString("WizardDialog.1");
    public static String finishText = LocalizedStrings.getString("WizardDialog.2");
    public static String cancelText = LocalizedStrings.getString("WizardDialog.3");

	private Button nextButton;
	private Button backButton;
	private Button finishButton;
	private Label messageLabel;
	private HBox buttonBar;

	/**
	 * Package-visible so the navigation handlers can switch pages. Pages are keyed by the name
	 * given to addPage.
	 */
	Map<String, WizardPage> pages;
	Pane pageContainer;
	WizardPage currentPage;
	private String pageName;

	/**
	 * Create a new wizard.
	 */
	public WizardDialog()
	{
		initControls();
	}
	
	
	/**
	 * Blocks until the wizard closes, because initStage ends in showAndWait. The dialog is
	 * window-modal; with a null stage it becomes application-modal.
	 */
	public void show(Stage stage)
	{	
		initStage(stage, Modality.WINDOW_MODAL);
	}


	private void initControls()
	{
		pages = new HashMap<String, WizardPage>();

		pageContainer = new VBox();
		VBox.setVgrow(pageContainer, Priority.ALWAYS);

		messageLabel = new Label();

		nextButton = new Button();
		nextButton.setMinWidth(80);
		nextButton.setOnAction(new NextPageHandler(this));

		backButton = new Button();
		backButton.setMinWidth(80);
		backButton.setOnAction(new PreviousPageHandler(this));

		finishButton = new Button();
		finishButton.setMinWidth(80);
		// Finish only dismisses the dialog. onFinish runs only when Next is pressed on a page that
		// has no next page.
		finishButton.setOnAction(new CancelHandler(this));
	}


	/**
	 * Needs initStage to have created buttonBar and set a current page. Runs on every page change:
	 * Back is inserted first, and Next and Finish are appended at the end.
	 */
	final void updateButtons()
	{
		messageLabel.setText(currentPage.getTitle());

		// Re-enabled here so that a disabled state from the previous page, or one set through
		// getNextButton, does not carry over.
		nextButton.setDisable(false);

		if (currentPage.isBackVisible()) {
			if (!buttonBar.getChildren().contains(backButton)) {
				buttonBar.getChildren().add(0, backButton);
			}
			backButton.setText(currentPage.getBackLabel());
		}
		else {
			buttonBar.getChildren().remove(backButton);
		}

		if (currentPage.isNextVisible()) {
			if (!buttonBar.getChildren().contains(nextButton)) {
				buttonBar.getChildren().add(nextButton);
			}
			nextButton.setText(currentPage.getNextLabel());
		}
		else {
			buttonBar.getChildren().remove(nextButton);
		}

		if (currentPage.isFinishVisible()) {
			if (!buttonBar.getChildren().contains(finishButton)) {
				buttonBar.getChildren().add(finishButton);
			}
			finishButton.setText(currentPage.getFinishLabel());
		}
		else {
			buttonBar.getChildren().remove(finishButton);
		}

		if (!currentPage.isNextEnabled()) {
			nextButton.setDisable(true);
		}
	}


	@Override
	protected void initStage(Stage owner, Modality modality)
	{
		super.initStage(owner, modality);

		stage.setWidth(450);
		stage.setHeight(300);

		VBox box = new VBox(5);
		box.setPadding(new Insets(10));
		box.setAlignment(Pos.CENTER_LEFT);
		box.getChildren().add(messageLabel);
		box.getChildren().add(new Separator());

		buttonBar = new HBox(10);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.setPadding(new Insets(10));
		buttonBar.getStyleClass().add("button-pane");

		// start at the configured start page
		currentPage = pages.get(pageName);
		// setPageName must name a page registered with addPage before show. Otherwise currentPage
		// is null and updateButtons cannot run.
		pageContainer.getChildren().add(currentPage);
		updateButtons();

		VBox box2 = new VBox();
		box2.getChildren().addAll(box, pageContainer, buttonBar);
		box2.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(box2);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
 
		// Blocks here until the window closes. This must run on the FX application thread.
		stage.showAndWait();
	}


	/**
	 * Set the page to start at when the wizard is opened
	 * @param pageName
	 */
	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	/**
	 * Add a new wizard page to the wizard.
	 * 
	 * @param page The WizardPage to add.
	 * @param name The name of the WizardPage.
	 */
	public void addPage(WizardPage page, String name)
	{
		// A second page added under the same name replaces the first.
		pages.put(name, page);
	}

	/**
	 * Remove a wizard page from the wizard.
	 * 
	 * @param name The name of the page to remove.
	 */
	public void removePage(String name)
	{
		// Does not change the page currently shown.
		pages.remove(name);
	}

	/**
	 * Get a wizard page by its name.
	 * 
	 * @param name The name of the page.
	 */
	public WizardPage getPage(String name)
	{
		return pages.get(name);
	}

	/**
	 * Get the next button, e.g. to set enabled/disabled.
	 */
	public Button getNextButton()
	{
		// A disabled state set through this button lasts only until the next page change, when
		// updateButtons resets it from isNextEnabled.
		return nextButton;
	}

	/**
	 * Get the back button, e.g. to set enabled/disabled.
	 */
	public Button getBackButton()
	{
		return backButton;
	}

	/**
	 * Get the finish button, e.g. to set enabled/disabled.
	 */
	public Button getFinishButton()
	{
		return finishButton;
	}

	public void setTitle(String title)
	{
		// The stage exists only once initStage has run, so this works only after show.
		stage.setTitle(title);
	}

	@Override
	public void dismiss()
	{
		// Closes the wizard without calling onFinish on the current page.
		stage.close();
	}
}
