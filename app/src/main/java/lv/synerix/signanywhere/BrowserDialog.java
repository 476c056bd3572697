/*
 * Shows a web page or an HTML string in a resizable, window-modal JavaFX WebView dialog and
 * reports location changes and finished loads to a BrowserCallback. showInternal hands a
 * BrowserTask to the FX thread. When it is called from another thread, it then blocks on lock
 * until the task's finally block wakes it. The task builds the stage once through initStage and
 * createContent, which assign webEngine, and later shows reuse it. One CookieManager, set as the
 * JVM default cookie handler, is shared by every instance and filled from CookieStorage whenever
 * content is created.
 */
package lv.synerix.signanywhere;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.flow.MobileEidUrlHandlerFactory;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrowserDialog extends StageDialog {
	static final Logger logger = LogManager.getLogger(BrowserDialog.class);
	/**
	 * BrowserTask calls notifyAll on this object when it finishes, to wake a caller of
	 * showInternal that is waiting off the FX thread.
	 */
	final Object lock = new Object();
	WebEngine webEngine;
	private static CookieManager cookieManager;
	protected final BrowserCallback callback;

	static {
		// URL.setURLStreamHandlerFactory may be set only once per JVM, so this runs once, when the
		// class loads.
		URL.setURLStreamHandlerFactory(new MobileEidUrlHandlerFactory());
	}

	public BrowserDialog(BrowserCallback callback) {
		this.callback = callback;
		// Locking on the class means concurrent constructors create and register only one shared
		// cookie manager.
		synchronized (BrowserDialog.class) {
			if (cookieManager == null) {
				cookieManager = new CookieManager();
				CookieHandler.setDefault(cookieManager);
			}
		}
	}

	public void show(Stage owner, String url) {
		showInternal(owner, url, false /*htmlContent*/);
	}

	public void showInternal(Stage stage, String target, boolean htmlContent) {
		Runnable task = new BrowserTask(this, stage, htmlContent, target);
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
			synchronized (lock) {
				try {
					logger.debug("wait");
					// The caller blocks until the task has finished showAndWait or has failed; an
					// interrupt is logged and the method returns.
					lock.wait();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	protected void initStage(Stage stage, Modality modality) {
		super.initStage(stage, modality);
		// Resizing and the title are applied after the base class has set up the stage.
		this.stage.setResizable(true);
		this.stage.setTitle(getDialogTitle());
		Scene scene = new Scene(createContent());
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		this.stage.setScene(scene);
		this.stage.sizeToScene();
	}

	/**
	 * Subclasses can override this to change the window title.
	 */
	protected String getDialogTitle() {
		return SignAnywhere.getTitle();
	}

	protected Pane createContent() {
		// content
		WebView browser = new WebView();
		browser.setContextMenuEnabled(false); // no additional popup
		webEngine = browser.getEngine();
		webEngine.setJavaScriptEnabled(true);
		String userAgent = webEngine.getUserAgent();
		// The marker is appended only when it is missing, so building the content again does not
		// add it twice.
		if (!userAgent.contains("T44bmG75t44xvKtTcKB3bHT74QQ")) {
			webEngine.setUserAgent(userAgent + " T44bmG75t44xvKtTcKB3bHT74QQ");
		}
		logger.debug("webEngine: " + webEngine.getUserAgent());
		// restore from persistent store
		CookieStorage.loadCookies(cookieManager);
		// A location change is reported with initial true as soon as navigation starts; runLater
		// delivers it after the listener returns.
		webEngine.locationProperty().addListener((obs,ov,url)->{
			if (url != null) {
				Platform.runLater(()->callback.onLoaded(url, true));
			}
		});
		// A successful load is reported again with initial false, once the page has finished
		// loading.
		webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			if (Worker.State.SUCCEEDED.equals(newState)) {
				String url = webEngine.getLocation();
				if (url != null) {
					Platform.runLater(()->callback.onLoaded(url, false));
				}
			}
		});
		// Load exceptions are only logged here and are not passed to the callback.
		webEngine.getLoadWorker().exceptionProperty().addListener((obs, oldEx, newEx) -> {
			if (newEx != null) {
				Throwable e = newEx;
				logger.error(e.getMessage(), e);
			}
		});
		// use 60% of the screen as initial dialog size
		Rectangle2D bounds = SystemUtils.getScreenForStage(stage).getVisualBounds();
		// The browser area is at least 780 by 580, otherwise 60% of the screen: visual bounds of
		// 1920x1040 give 1152x624.
		browser.setPrefSize(Math.max(780, bounds.getWidth() * 0.6), Math.max(580, bounds.getHeight() * 0.6));
		// progress bar
		ProgressBar progressBar = new ProgressBar();
		progressBar.getStyleClass().add("browser-progress-bar");
		progressBar.prefWidthProperty().bind(browser.widthProperty());
		progressBar.progressProperty().bind(webEngine.getLoadWorker().progressProperty());
		// wrap in loading pane
		StackPane mainPane = new StackPane();
		LoadingOverlay loadingPane = new LoadingOverlay();
		// The overlay covers the browser only while the load worker is running.
		loadingPane.visibleProperty().bind(webEngine.getLoadWorker().runningProperty());
		mainPane.getChildren().addAll(browser, loadingPane);
		// result
		VBox vbox = new VBox();
		vbox.setBorder(new Border(
				new BorderStroke(
						Color.LIGHTGRAY, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(1), Insets.EMPTY)));
		vbox.getChildren().addAll(progressBar, mainPane);
		VBox.setVgrow(mainPane, Priority.ALWAYS);
		return vbox;
	}

	@Override
	public void dismiss() {
		closeStoringCookies(false/*storeCookies*/);
	}

	@Override
	public void close() {
		closeStoringCookies(false/*storeCookies*/);
	}

	public void closeStoringCookies(boolean storeCookies) {
		if (storeCookies) {
			// With storeCookies true, cookies are stored on a daemon thread while closing continues.
			// dismiss and close pass false, so they only close.
			Thread saveThread = new Thread(() -> CookieStorage.storeCookies(cookieManager), "browser-cookie-store");
			saveThread.setDaemon(true);
			saveThread.start();
		}
		super.close();
	}

	public void loadContent(String content) {
		this.webEngine.loadContent(content);
	}

	public void loadUrl(String url) {
		// When a page is already shown, it is reset with a null load before the new URL loads.
		if (url != null && webEngine.getLocation() != null) {
			// reset the current page before loading
			webEngine.load(null);
		}
		webEngine.load(url);
	}

	public void showCenteredAndWait() {
		center();
		// Bringing the window to the front is queued, so it runs inside the nested event loop that
		// showAndWait starts.
		Platform.runLater(()->{
			stage.toFront();
			stage.requestFocus();
		});
		stage.showAndWait();
	}

	/**
	 * Opens a fixed public test page with a callback that only reports errors; a failure here also
	 * opens an error report dialog.
	 */
	public static void showTestPage() {
		try {
			BrowserCallback testCallback = new NoOpBrowserCallback();
			new BrowserDialog(testCallback).show(null, "https://html5test.com");
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			ErrorReportDialog.showError(null, null, e);
		}
	}

	public static void preloadWebView() {
		// Only on Windows, a throwaway WebView is created on the FX thread to warm it up, and the
		// time taken is logged.
		if (SystemUtils.isWindows) {
			Platform.runLater(()->{
				logger.debug("preload");
				long started = System.currentTimeMillis();
				try {
					new WebView();
					long elapsed = System.currentTimeMillis() - started;
					logger.debug("preload done in " + elapsed + " ms");
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);
				}
			});
		}
	}
}
