/*
 * Lets a node accept files dragged in from outside the application; install registers one handler
 * for both drag-over and drop. Both events go ahead only when the dragboard carries files, the
 * drag did not start inside this application, and the listener's canAdd allows it. Dropped paths
 * that do not exist are retried after URL decoding before the list reaches addFiles.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drag-over / drag-dropped handler that accepts files dropped from outside the application and
 * passes them to the listener.
 */
final class FileDropHandler implements EventHandler<Event> {
	private static final Logger logger = LogManager.getLogger(FileDropHandler.class);

	private FilePanelListener controller;

	public FileDropHandler(FilePanelListener controller) {
		this.controller = controller;
	}

	public void install(Node target) {
		target.setOnDragOver(this);
		target.setOnDragDropped(this);
	}

	@Override
	public void handle(Event eventItf) {
		if (eventItf instanceof DragEvent) {
			DragEvent event = (DragEvent) eventItf;
			if (event.getEventType() == DragEvent.DRAG_OVER) {
				Dragboard dragboard = event.getDragboard();
				// A null gesture source means the drag began outside this JavaFX application, so
				// drags started within the application are never accepted.
				if (dragboard != null && dragboard.hasFiles() && event.getGestureSource() == null && controller.canAdd()) {
					event.acceptTransferModes(TransferMode.COPY);
				}
				// The event is consumed whether or not the transfer was accepted, so it does not
				// travel further up the scene graph.
				eventItf.consume();
			} else if (event.getEventType() == DragEvent.DRAG_DROPPED) {
				boolean success = false;
				Dragboard dragboard = event.getDragboard();
				if (dragboard != null && dragboard.hasFiles() && event.getGestureSource() == null && controller.canAdd()) {
					logger.debug("dragged: " + dragboard.getFiles());
					List<File> droppedFiles = FileDropHandler.recoverFiles(dragboard.getFiles());
					controller.addFiles(droppedFiles);
					success = true;
				}
				// Reports the outcome to the drag source; this is false when any condition failed.
				event.setDropCompleted(success);
				eventItf.consume();
			}
		}
	}

	/** Keeps existing files; for missing ones tries the URL-decoded path instead. */
	protected static List<File> recoverFiles(List<File> droppedFiles) {
		List<File> files = new ArrayList<>();
		if (droppedFiles != null) {
			for (File file : droppedFiles) {
				if (file.exists()) {
					files.add(file);
				} else {
					logger.debug("dragged file " + file.getAbsolutePath() + " doesn't exist, trying to recover from URL encoding.");
					try {
						// For example, a missing path ending in my%20file.pdf is retried as my
						// file.pdf. Decoded files that still do not exist are dropped without
						// notice, so the result may be shorter than the input, and possibly empty.
						String decodedPath = URLDecoder.decode(file.getAbsolutePath(), "UTF-8");
						logger.debug("dragged file decoded to " + decodedPath);
						File decodedFile = new File(decodedPath);
						if (decodedFile.exists()) {
							files.add(decodedFile);
						}
					} catch (UnsupportedEncodingException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		return files;
	}
}
