/*
 * Handler for the wizard's back button. It swaps the current page for the page registered under
 * its previous page id and refreshes the buttons.
 */
package lv.synerix.signanywhere.dialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PreviousPageHandler implements EventHandler<ActionEvent>
{

	final WizardDialog dialog;

	PreviousPageHandler(WizardDialog dialog)
	{
		this.dialog = dialog;
	}


	public void goBack(ActionEvent ev)
	{
		// On a page with no previous id, pressing back changes nothing.
		if (dialog.currentPage.hasPrevious()) {
			dialog.pageContainer.getChildren().clear();
			dialog.currentPage = dialog.pages.get(dialog.currentPage.getPreviousPageId());
			dialog.pageContainer.getChildren().add(dialog.currentPage);
			dialog.updateButtons();
		}
	}

	@Override
	public void handle(ActionEvent ev)
	{
		goBack(ev);
	}

}
