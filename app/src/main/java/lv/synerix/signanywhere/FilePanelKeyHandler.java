/*
 * Key handler on the file list. Shortcut+C copies the list's clipboard content to the system
 * clipboard, and Insert and Delete fire the panel's add and remove actions. Handled keys are
 * consumed; all other keys pass through.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The {@link FilePanelKeyHandler} handles the copy, insert and delete keys.
 */
class FilePanelKeyHandler implements EventHandler<KeyEvent> {

	FilePanelKeyHandler(final FilePanel panel) {
		this.panel = panel;
	}

	@Override
	public void handle(final KeyEvent event) {
		onKeyPressed(event);
	}

	public void onKeyPressed(final KeyEvent event) {
		// ctrl + c
		if (event.isShortcutDown() && event.getCode() == KeyCode.C) {
			try {
				final ClipboardContent content = panel.fileList
						.createClipboardContent();
				if (content != null) {
					Clipboard.getSystemClipboard().setContent(content);
				}
			} catch (final Exception e) {
				FilePanel.logger.error(e.getMessage(), e);
			}
			event.consume();
		} else if (event.getCode() == KeyCode.INSERT) {
			// Going through the action keeps the keyboard path identical to the button and menu
			// paths.
			panel.addButton.fire((ActionEvent) null);
			event.consume();
		} else if (event.getCode() == KeyCode.DELETE) {
			panel.removeButton.fire((ActionEvent) null);
			event.consume();
		}
	}

	final FilePanel panel;
}
