/*
 * Base for dialogs that own a Stage, which initStage creates and which subclasses must build
 * before showing. initStage picks the modality, forwards close requests to dismiss, and, when
 * SystemUtils.isMac is true, adds a system menu bar as the window shows. center places the dialog
 * immediately if the stage already has a size. Otherwise it registers a SizeListener that centers
 * the dialog once, then removes itself.
 */
package lv.synerix.signanywhere.dialog;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class StageDialog
{

	private static final Logger log = LogManager.getLogger(StageDialog.class);

	/**
	 * Set by initStage. While it is null, centering falls back to the middle of the screen.
	 */
	protected Stage owner;

	/**
	 * Null until initStage runs; close and center assume it has been set.
	 */
	public Stage stage;


	protected StageDialog()
	{
	}

	/**
	 * Called instead of the default close when the user asks to close the window, so each subclass
	 * decides whether the stage really closes.
	 */
	public abstract void dismiss();

	/**
	 * All dialogs must call initStage with its stage object before show/showAndWait
	 */
	protected void initStage(Stage owner, Modality modality)
	{
		this.owner = owner;
		this.stage = new Stage();

		// With an owner, any modality other than APPLICATION_MODAL, NONE included, becomes
		// WINDOW_MODAL. Without an owner, or when APPLICATION_MODAL is asked for, the stage is
		// application-modal; it keeps the owner if one exists.
		if ((owner != null) && (modality != Modality.APPLICATION_MODAL)) {
			this.stage.initOwner(owner);
			this.stage.initModality(Modality.WINDOW_MODAL);

			// Restores a minimized owner and raises it, so the window-modal dialog appears in
			// front of a visible owner.
			if (owner.isIconified()) {
				owner.setIconified(false);
			}
			owner.toFront();

		}
		else {
			if (owner != null) {
				this.stage.initOwner(owner);
			}
			this.stage.initModality(Modality.APPLICATION_MODAL);

		}

		ImageResources.setWindowIcons(this.stage);

		WindowEventHandler windowEventHandler = new WindowEventHandler(this);
		// The close request is consumed in onWindowEvent, so the stage closes only if the
		// subclass's dismiss closes it.
		stage.setOnCloseRequest(windowEventHandler);

		if (SystemUtils.isMac) {
			// Registered only when SystemUtils.isMac is true, so the WINDOW_SHOWING branch runs
			// only there.
			stage.setOnShowing(windowEventHandler);
		};
		
	}


	protected void onWindowEvent(WindowEvent event)
	{
		if (event.getEventType() == WindowEvent.WINDOW_CLOSE_REQUEST) {
			dismiss();
			event.consume();
		}
		else if (event.getEventType() == WindowEvent.WINDOW_SHOWING) {
			// add an empty system menu bar to the root pane once
			Scene scene = stage.getScene();
			// The id lookup keeps repeated showings from adding a second bar. The bar can be
			// inserted only when the scene root is a Pane; index 0 puts it before the other
			// children.
			if (scene.lookup("#osx-menu-workaround") == null) {
				Parent root = scene.getRoot();
				MenuBar bar = new MenuBar();
				bar.setUseSystemMenuBar(true);
				bar.setId("osx-menu-workaround");
				if (root instanceof Pane) {

					log.debug("Added osx-menu-workaround");
					((Pane) root).getChildren().add(0, bar);

				}
				else {

					log.debug("Not added osx-menu-workaround, root layout requires Pane");

				}
			}
		}
	}


	public void close()
	{
		stage.close();
	}


	public void dismissLater()
	{
		// Dismiss may touch the stage, so it is queued to run on the FX thread; this lets any
		// thread call dismissLater.
		Platform.runLater(() -> dismiss());
	}


	public boolean isShowing()
	{
		if (stage != null) {
			return stage.isShowing();
		}
		else {
			return false;
		}
	}


	public void waitUntilShowing()
	{
		// Polling on the FX thread would block the very thread that shows the stage, so that case
		// throws at once.
		if (Platform.isFxApplicationThread()) {
			throw new IllegalStateException("IS FxApplicationThread");
		}
		else {
			// Checks every 10 ms and returns only once isShowing is true; an interrupt is logged
			// and polling continues.
			while (!isShowing()) {
				try {
					Thread.sleep(10);
				}
				catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}


	private ChangeListener<Number> sizeListener;

	/**
	 * Example: with an owner but a width that is still NaN, nothing moves now; the SizeListener
	 * centers the dialog once both width and height are known.
	 */
	public synchronized void center()
	{
		if (owner == null) {
			// stage must be initialized
			stage.centerOnScreen();
		}
		else if (hasSize()) {
			centerOnOwner();
		}
		else {
			addSizeListener();
		}
	}


	private void centerOnOwner()
	{
		// application-modal dialogs are centered on the owner's screen, window-modal ones on the owner window
		if (owner == null) {
			stage.centerOnScreen();
		}
		else {
			double x = 0, y = 0;
			if (stage.getModality() == Modality.APPLICATION_MODAL) {
				// Application-modal: centers on the visual bounds of the owner's screen. Example:
				// bounds 0..1920 by 0..1040 with a 450x300 stage give x = 960 - 225 = 735 and y =
				// 520 - 150 = 370.
				Rectangle2D visualBounds = SystemUtils.getScreenForStage(owner).getVisualBounds();

				double ownerCenterX = (visualBounds.getMaxX() + visualBounds.getMinX()) / 2;
				double ownerCenterY = (visualBounds.getMaxY() + visualBounds.getMinY()) / 2;
				x = ownerCenterX - stage.getWidth() / 2;
				y = ownerCenterY - stage.getHeight() / 2;

				log.info("centerOnParentNow ownerCenterX: " + ownerCenterX + " ownerCenterY: " + ownerCenterY);
			}
			else {
				// Window-modal: centers on the owner window. Example: an 800x600 owner at (100,
				// 50) has its center at (500, 350), so a 450x300 dialog goes to (275, 200).
				double ownerCenterX = owner.getX() + owner.getWidth() / 2;
				double ownerCenterY = owner.getY() + owner.getHeight() / 2;
				x = ownerCenterX - stage.getWidth() / 2;
				y = ownerCenterY - stage.getHeight() / 2;

				log.info("centerOnParentNow ownerCenterX: " + ownerCenterX + " ownerCenterY: " + ownerCenterY);
			}

			log.info("centerOnParentNow newX: " + x + " newY: " + y);
			stage.setX(x);
			stage.setY(y);
		}
	}


	private boolean hasSize()
	{
		// A Stage reports NaN width and height until it is sized, so both must be numbers before
		// centering means anything.
		if (!Double.isNaN(stage.getWidth()) && !Double.isNaN(stage.getHeight())) {
			return true;
		}
		else {
			return false;
		}
	}


	private void addSizeListener()
	{
		synchronized (this) {
			// The null check plus the lock stop a second center call from registering the listener
			// twice.
			if (sizeListener == null) {
				sizeListener = new SizeListener(this);
				stage.widthProperty().addListener(sizeListener);
				stage.heightProperty().addListener(sizeListener);
			}
		}
	}


	private void removeSizeListener()
	{
		synchronized (this) {
			if (sizeListener != null) {
				stage.widthProperty().removeListener(sizeListener);
				stage.heightProperty().removeListener(sizeListener);
				sizeListener = null;
			}
		}
	}


	/**
	 * Centers the dialog on its owner once the stage has a size, then stops listening.
	 */
	private static final class SizeListener implements ChangeListener<Number>
	{

		private final StageDialog dialog;


		SizeListener(StageDialog dialog)
		{
			this.dialog = dialog;
		}


		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
		{
			// The first width change can arrive while height is still NaN, so the listener keeps
			// waiting until both values are set. It is removed before centering, so the dialog is
			// centered only once.
			if (dialog.hasSize()) {
				dialog.removeSizeListener();
				dialog.centerOnOwner();
			}
		}

	}

}
