/*
 * Passes every window event it receives to StageDialog.onWindowEvent. The dialog registers it for
 * close requests and, on Mac, for showing.
 */
package lv.synerix.signanywhere.dialog;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

class WindowEventHandler implements EventHandler<WindowEvent>
{

	final StageDialog dialog;


	WindowEventHandler(StageDialog dialog)
	{
		this.dialog = dialog;
	}


	public void onWindowEvent(WindowEvent ev)
	{
		dialog.onWindowEvent(ev);
	}

	@Override
	public void handle(WindowEvent ev)
	{
		onWindowEvent(ev);
	}

}
