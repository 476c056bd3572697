/*
 * Event handler for the wizard's finish button. It ignores the event and simply calls the owning
 * WizardDialog's dismiss.
 */
package lv.synerix.signanywhere.dialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CancelHandler implements EventHandler<ActionEvent>
{

	final WizardDialog dialog;

	CancelHandler(WizardDialog dialog)
	{
		this.dialog = dialog;
	}


	public void cancel(ActionEvent ev)
	{
		dialog.dismiss();
	}

	@Override
	public void handle(ActionEvent ev)
	{
		cancel(ev);
	}

}
