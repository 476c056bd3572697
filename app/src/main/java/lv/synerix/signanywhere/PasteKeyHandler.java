/*
 * Key handler that, on the platform shortcut plus V, passes the clipboard's files to the
 * file-panel controller when it accepts additions.
 */
package lv.synerix.signanywhere;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handle paste from clipboard
 */
public class PasteKeyHandler implements EventHandler<KeyEvent> {

	private static final Logger LOG = LogManager.getLogger(PasteKeyHandler.class);
	
	private FilePanelListener controller;
    
    public PasteKeyHandler(FilePanelListener controller) {
        this.controller = controller;
    }
    
    public void onKeyPressed(KeyEvent ke) {
        // isShortcutDown is Control on Windows and Linux and Meta on macOS.
        if (ke.isShortcutDown()) {
            if(ke.getCode().equals(KeyCode.V)) {
            	if(controller.canAdd()) {
            		final Clipboard cb = Clipboard.getSystemClipboard();
	        		LOG.debug("paste: " + cb.getFiles());
		        	controller.addFiles( 
		        			FileDropHandler.recoverFiles(cb.getFiles()));
            	} 
            	// Consumed even when the controller refuses files, so this shortcut never reaches
            	// later handlers.
            	ke.consume();
        	}
        }
    }

	@Override
	public void handle(KeyEvent e) {
		onKeyPressed((KeyEvent)e);
	}
    
}
