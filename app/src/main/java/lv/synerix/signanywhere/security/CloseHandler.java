package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Action handler that dismisses the PIN administration dialog.
 */
class CloseHandler implements EventHandler<ActionEvent>
{
	/**
	 * Only closes the admin dialog it was built with. It holds no other state.
	 */
	final PinAdminDialog controller;
	
	CloseHandler(PinAdminDialog controller)
	{
		this.controller = controller;
	}

	@Override
	public void handle(ActionEvent event)
	{
		controller.dismiss();
	}
	
}
