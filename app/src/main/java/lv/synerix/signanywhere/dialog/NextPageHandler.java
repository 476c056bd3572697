/*
 * Handler for the wizard's next button. If the current page names a next page, it swaps that page
 * into the container and refreshes the buttons. Otherwise it calls onFinish on the current page
 * and then dismisses the dialog.
 */
package lv.synerix.signanywhere.dialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class NextPageHandler implements EventHandler<ActionEvent>
{

	final WizardDialog dialog;

	NextPageHandler(WizardDialog dialog)
	{
		this.dialog = dialog;
	}


	public void goNext(ActionEvent ev)
	{
		if (dialog.currentPage.hasNext()) {
			dialog.pageContainer.getChildren().clear();
			// The next page is looked up in the pages map by its id, so the id must match a name
			// given to addPage.
			dialog.currentPage = dialog.pages.get(dialog.currentPage.getNextPageId());
			dialog.pageContainer.getChildren().add(dialog.currentPage);

			if (!dialog.currentPage.isValid()) {
			}

			dialog.updateButtons();
		}
		else {
			dialog.currentPage.onFinish();
			dialog.dismiss();
		}
	}

	@Override
	public void handle(ActionEvent ev)
	{
		goNext(ev);
	}

}
