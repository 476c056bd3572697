/*
 * JMX bean that lets another process hand launch arguments to this running instance. It accepts
 * calls only when they carry the uid this instance was created with.
 */
package lv.synerix.signanywhere.launcher;

import javafx.application.Platform;

import lv.synerix.signanywhere.SignAnywhere;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command server receiving launch arguments forwarded to the running instance.
 */
public class SignAnywhereServer implements SignAnywhereServerMBean {

	static final Logger logger = LogManager.getLogger(SignAnywhereServer.class);
	
	public static final String OBJECT_NAME = "lv.synerix.signanywhere:type=SignAnywhere"; 
	
	private final String uid;
	
	public SignAnywhereServer(String uid) {
		this.uid = uid;
	}
	
	@Override
	public void forwardArgs(String uid, final String[] args) {

		if (!isValid(uid)) {
			return;
		}
		
		// Arguments arriving on a JMX thread are passed to the JavaFX application thread, where
		// SignAnywhere.initFromArgs runs later. A wrong uid drops the call without any error.
		Platform.runLater(new Runnable() {
		    @Override
		    public void run() {
		    	logger.debug("forwardArgs: initFromRemote");
		    	SignAnywhere.initFromArgs(args);
		    }
		});
	}

	@Override
	public boolean isValid(String uid) {
		logger.debug("isValid: this: " + this.uid + ", uid: " + uid);
		// A null caller uid gives false.
		return this.uid.equals(uid);
	}
}
