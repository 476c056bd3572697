/*
 * Starts the application in this process without any lock or command server, so stopping needs no
 * cleanup.
 */
package lv.synerix.signanywhere.launcher;

import javafx.stage.Stage;

import lv.synerix.signanywhere.SignAnywhere;

class DirectAppLauncher extends AppLauncher {

	public DirectAppLauncher(LaunchArguments options) {
		super(options);
	}

	@Override
	public void launch(Stage primaryStage) {
		SignAnywhere.initFromLauncher(primaryStage, this);
	}
	
	@Override
	public void stop() {
		/* No need to cleanup */
	}
}
