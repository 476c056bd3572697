/*
 * Hands this process's raw arguments to the already running instance through its bean proxy,
 * together with the uid that instance accepts. It then exits the JavaFX platform without showing a
 * window.
 */
package lv.synerix.signanywhere.launcher;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForwardingAppLauncher extends AppLauncher {
	
	private static final Logger logger = LogManager.getLogger(ForwardingAppLauncher.class);
	
	private SignAnywhereServerMBean server;
	private String uid;
	
	public ForwardingAppLauncher(LaunchArguments options, SignAnywhereServerMBean server, String uid) {
        super(options);
        
        this.server = server;
        this.uid = uid;
	}
	
	@Override
	public void launch(Stage primaryStage) {

		try {
			
			logger.debug("launch: forward...");
			server.forwardArgs(uid, getOptions().getArgs());
			logger.debug("launch: forwarded");
			
		} catch (Throwable t) {
			// A forwarding failure is only logged. The process still exits, so the arguments are
			// lost rather than opened locally.
			logger.error(t.getMessage(), t);
		}
		
		logger.debug("exit");
		
		Platform.exit();
	}

	@Override
	public void stop() {
		/* No need to cleanup */
	}
}
