/*
 * Manages the application's top-level windows: each instance pairs a resizable Stage with a
 * SignPanel, and a static list holds every frame from create until a successful closeFrame, in
 * creation order. Each frame handles its own window events. The first shown event schedules
 * onWindowShown, which runs any pending file action that was set before showing. A close request
 * goes through closeFrame, which saves the window position that the next constructed frame
 * restores. When the last frame closes, application cleanup runs. Callers use create, then
 * optionally setPendingAction and positionAfter, then show.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lv.synerix.signanywhere.installer.UpdateManager;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class AppFrame implements EventHandler<WindowEvent> {
	
	private static final Logger logger = LogManager.getLogger(AppFrame.class);
	
	public static final double MIN_WIDTH = 800;
	public static final double MIN_HEIGHT = 480;
	private static final double CASCADE_STEP = 30;

	/**
	 * Registry of open frames; getFirst and getLast depend on its insertion order.
	 */
	private static final List<AppFrame> frames = new ArrayList<>(0);
	/**
	 * Only ever incremented, so an index is never reused after its frame closes.
	 */
	private static int counter = 0;

	public static AppFrame create() {
		AppFrame frame = new AppFrame();
		frames.add(frame);
		return frame;
	}

	public static boolean hasFrames() {
		return !frames.isEmpty();
	}

	public static List<AppFrame> getFrames() {
		return Collections.unmodifiableList(frames);
	}

	public static AppFrame getFirst() {
		if (frames.isEmpty()) {
			return null;
		} else {
			return frames.get(0);
		}
	}

	public static AppFrame getLast() {
		if (frames.isEmpty()) {
			return null;
		} else {
			return frames.get(frames.size() - 1);
		}
	}
	
	/**
	 * Linear scan that compares the given file with equals against each frame's current document
	 * file, returning the first match or null.
	 */
	public static AppFrame findByFile(File file) {
		for (AppFrame item: frames) {
			if (file.equals(item.content.getDocumentController().getFile())) {
				return item;
			}
		}
		return null;
	}

	private final int index;
	private final Scene scene;
	private final Stage stage;
	private final SignPanel content;
	private boolean shown = false;

	private FileAction pendingAction;

	private AppFrame() {
		this.index = counter++;
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		// The window takes 90% of the primary screen's visual area but never less than the
		// minimum; e.g. 1920x1040 gives 1728x936, while a 700-wide area gives 630, which is raised
		// to 800.
		double preferredWidth = Math.max(MIN_WIDTH, screen.getWidth() * 0.9);
		double preferredHeight = Math.max(MIN_HEIGHT, screen.getHeight() * 0.9);
		StackPane container = new StackPane();
		scene = new Scene(container, preferredWidth, preferredHeight);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());

		stage = new Stage();
		stage.setResizable(true);
		stage.setWidth(preferredWidth);
		stage.setHeight(preferredHeight);
		stage.setMinWidth(MIN_WIDTH);
		stage.setMinHeight(MIN_HEIGHT);
		// Applied after the default size is set, so whatever the stored position sets takes
		// precedence over those defaults.
		AppFramePosition savedPosition = AppPreferences.getFramePosition();
		if (savedPosition != null) {
			logger.debug("load frame position: " + savedPosition);
			savedPosition.applyTo(stage, screen);
		}

		ImageResources.setWindowIcons(stage);
		stage.setScene(scene);
		// The frame itself handles both events; handle tells them apart by event type.
		stage.setOnShown(this);
		stage.setOnCloseRequest(this);

		content = new SignPanel(this);
		content.getStyleClass().add("SA_THEME");
		container.getChildren().add(content);
		StackPane.setAlignment(content, Pos.TOP_LEFT);
		content.getOverlay().setVisible(true);
		updateTitle();
	}

	public int getIndex() {
		return index;
	}

	public Stage getStage() {
		return stage;
	}

	public SignPanel getContent() {
		return content;
	}

	public void setPendingAction(FileAction action) {
		pendingAction = action;
	}

	public void bringToFront() {
		stage.setIconified(false);
		stage.toFront();
	}

	/**
	 * Offsets this stage from the previous frame by CASCADE_STEP, on the screen showing that
	 * frame; a null or iconified previous frame leaves the constructor's placement as it is.
	 */
	public void positionAfter(AppFrame previousFrame) {
		if (previousFrame != null) {
			Stage prev = previousFrame.getStage();
			if (!prev.isIconified()) {
				AppFramePosition origin = AppFramePosition.capture(prev, MIN_WIDTH, MIN_HEIGHT, CASCADE_STEP);
				Rectangle2D screen = SystemUtils.getScreenForStage(prev).getVisualBounds();
				origin.applyTo(stage, screen);
			}
		}
	}

	public void show() {
		// Rebuilt before showing so the window menu reflects the current frame list, which create
		// has already extended with this frame.
		content.getMenuBar().rebuildWindowMenu();
		stage.show();
	}

	public synchronized boolean closeFrame(boolean checkForUpdate) {
		boolean confirmExit = false;
		try {
			logger.debug(">> closeFrame: " + hashCode() + " : " + buildTitle());
			// The update prompt is offered only when closing the final frame; if confirmAndOpen
			// returns true, the close is abandoned and false is returned.
			if (isLastFrame() && checkForUpdate) {
				confirmExit = UpdateManager.getInstance().confirmAndOpen(stage);
			}
			if (confirmExit) {
				return false;
			}

			// If the panel refuses to close, nothing is saved or removed and the frame stays open.
			if (!content.closePanel()) {
				return false;
			}
			// Must be read before frames.remove, after which isLastFrame would be false for this
			// frame.
			boolean lastFrame = isLastFrame();
			logger.debug("wasLastFrame: " + lastFrame);
			// A cascade step of 0 records the window where it is, unlike positionAfter's offset;
			// the last closed frame's position is what later frames load.
			AppFramePosition position = AppFramePosition.capture(stage, MIN_WIDTH, MIN_HEIGHT, 0.0);
			logger.debug("save frame position: " + position);
			AppPreferences.setFramePosition(position);

			frames.remove(this);
			stage.hide();
			stage.close();

			if (lastFrame) {
				SignAnywhere.cleanupResources();
			}
			return true;
		} finally {
			logger.debug("<< closeFrame done: " + hashCode());
		}
	}
	
	public boolean isLastFrame() {
		// True only when this frame is the sole registered one.
		return frames.size() == 1 && frames.get(0) == this;
	}

	protected void updateTitle() {
		stage.setTitle(buildTitle());
	}

	protected String getDocumentName() {
		// Guards against calls made before content is assigned, which give a title without a
		// document name.
		if (content != null) {
			return content.getDocumentController().getDisplayName();
		}
		return null;
	}

	private String buildTitle() {
		String name = getDocumentName();
		// E.g. a name "a.pdf" appends " - a.pdf" to the application title, while null leaves the
		// title alone.
		return SignAnywhere.getTitle() + (name == null ? "" : " - " + name);
	}

	@Override
	public void handle(WindowEvent event) {
		synchronized (SignAnywhere.class) {
			EventType<?> type = event.getEventType();
			logger.debug("handle: " + type.getName());
			if (type.equals(WindowEvent.WINDOW_SHOWN)) {
				// Later shown events are consumed, so initialisation runs once per frame.
				if (shown) {
					event.consume();
				} else {
					// runLater defers the pending action until after the shown event has been
					// handled.
					Platform.runLater(new ShownTask(this));
					shown = true;
				}
			} else if (type.equals(WindowEvent.WINDOW_CLOSE_REQUEST)) {
				closeFrame(true);
				// Consumed whether or not closeFrame succeeded, so JavaFX never closes the window
				// on its own; closeFrame hides and closes it when allowed.
				event.consume();
			}
		}
	}

	final void onWindowShown() {
		logger.debug("onWindowShown");
		NestedLoopTask<?> initializeTask = null;
		// Three cases: no action opens a task with a null argument; NEW opens by document type and
		// chains adding any given files; any other type opens only the first listed file, which
		// requires a non-empty list.
		if (pendingAction == null) {
			initializeTask = content.getDocumentController().createOpenTask((String) null);
		} else if (pendingAction.getType() == FileAction.FileActionType.NEW) {
			initializeTask = content.getDocumentController().createOpenTask(pendingAction.getDocType());
			if (pendingAction.getFiles() != null && pendingAction.getFiles().size() != 0) {
				NestedLoopTask<?> addDocumentTask = content.getDocumentController().newFilesTask(pendingAction.getFiles());
				initializeTask.setNextTask(addDocumentTask);
			}
		} else {
			initializeTask = content.getDocumentController().newOpenFileTask(pendingAction.getFiles().get(0), true);
		}
		// Cleared before running so the action is used only once.
		pendingAction = null;
		if (initializeTask != null) {
			initializeTask.executeAndWait();
		}
	}
}
