package lv.synerix.signanywhere.dialog;

import javafx.scene.layout.VBox;

/**
 * Abstract page to be displayed as part of a WizardDialog
 */
public abstract class WizardPage extends VBox
{

	protected WizardDialog dialog;
	/**
	 * Set by subclasses. Both ids must be names passed to WizardDialog.addPage.
	 */
	protected String nextPageId;
	protected String previousPageId;


	public WizardPage(WizardDialog dialog)
	{
		this.dialog = dialog;
	}

	public boolean hasNext()
	{
		// A null next id makes Next finish the wizard instead of moving on.
		return nextPageId != null;
	}

	public boolean hasPrevious()
	{
		// A null previous id makes Back do nothing.
		return previousPageId != null;
	}

	/**
	 * Get the page title
	 */
	public abstract String getTitle();

	/**
	 * Check if the content on this page is valid (e.g. user has entered all necessary info correctly).
	 */
	public boolean isValid()
	{
		return true;
	}

	/**
	 * Get the id of the next page in the wizard (null for last page).
	 */
	public String getNextPageId()
	{
		return nextPageId;
	}

	/**
	 * Get the id of the previous page in the wizard (null for first page).
	 */
	public String getPreviousPageId()
	{
		return previousPageId;
	}

	/**
	 * When false, Next is shown but disabled. The value is re-read each time the dialog updates
	 * its buttons.
	 */
	public abstract boolean isNextEnabled();

	/**
	 * The defaults come from the shared WizardDialog texts; override these to relabel a single
	 * page.
	 */
	public String getNextLabel()
	{
		return WizardDialog.nextText;
	}


	public String getBackLabel()
	{
		return WizardDialog.backText;
	}


	public String getFinishLabel()
	{
		return WizardDialog.finishText;
	}

	/**
	 * @return true if the "Next" button should be shown on this page.
	 */
	public abstract boolean isNextVisible();

	/**
	 * @return true if the "Back" button should be shown on this page.
	 */
	public abstract boolean isBackVisible();

	/**
	 * @return true if the "Finish" button should be shown on this page.
	 */
	public boolean isFinishVisible()
	{
		return true;
	}

	/**
	 * Called when "Next" is pressed on a page without a next page, before the wizard is closed.
	 */
	public void onFinish()
	{
	}

}
