/*
 * JavaFX entry point and static coordinator of the application's lifetime. start either runs a
 * privileged update and exits, or starts the launcher on a separate thread. Launcher or remote
 * arguments then reach handleAction, which prepares the environment once and routes to an update,
 * to file handling or to opening a window. Frames are created through dispatchAction, and the
 * first frame triggers one-time main-window setup. Exit always goes through doExit on the FX
 * thread, which closes frames one by one before stopping the launcher and the JVM.
 */
package lv.synerix.signanywhere;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.scene.control.skin.MenuBarSkin;
import javafx.stage.Stage;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.conf.LibInstaller;
import lv.synerix.signanywhere.installer.AppInstaller;
import lv.synerix.signanywhere.installer.ApplyUpdateDialog;
import lv.synerix.signanywhere.installer.ApplyUpdateManager;
import lv.synerix.signanywhere.installer.UpdateManager;
import lv.synerix.signanywhere.launcher.AppLauncher;
import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.preview.PreviewProvider;
import lv.synerix.signanywhere.security.CertificateStatusMonitor;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.LoggingPrintStream;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SignAnywhere extends Application {
	static final Logger logger = LogManager.getLogger(SignAnywhere.class);

	// resources
	private static final String PRODUCT_NAME_KEY = "product.name";
	private static final String PRODUCT_VERSION_KEY = "product.version";
	private static final String BUNDLE_NAME_KEY = "bundle.name";
	private static final String BUNDLE_DATE_KEY = "bundle.date";
	/**
	 * Filled lazily by loadProperties under propertiesLock; null or empty means not yet
	 * successfully loaded.
	 */
	private static Properties properties = null;
	private static final Object propertiesLock = new Object();

	static {
		logger.debug("<init>");

		// configure STDERR/STDOUT
		LoggingPrintStream.install();
		// detect language
		SystemUtils.setDefaultLocale();
		// log startup info
		SystemUtils.logSystemProperties();
		// With implicit exit off, closing the last window does not end the FX runtime, so shutdown
		// happens only through doExit.
		Platform.setImplicitExit(false);
		
		// добавим пользовательский properties-файл
		setCustomPropertiesFile();
	}

	public static void main(String[] args) {
		logger.debug("<main>");
		try {
			// Anything escaping launch is logged and rethrown, so the process still fails visibly.
			Application.launch(args);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public SignAnywhere() {
	}

	@Override
	public void init() {
		// Stored statically so notifyPreloaderBeforeStart can reach this instance from static
		// code.
		application = this;
	}

	@Override
	public void start(final Stage primaryStage) {
		logger.debug("start...");
		final LaunchArguments args = LaunchArguments.parse(this
				.getParameters().getRaw());
		// The -updatepriv command applies an update and ends the process with the update's status
		// code. This path never creates a window.
		if ("-updatepriv".equals(args
				.getCommand())) {
			initConfig();
			logger.debug("runUpdateTask...");
			int status = ApplyUpdateManager.getInstance()
					.performUpdateFromLauncher(args);
			logger.debug("runUpdateTask status: " + status);
			System.exit(status);
		} else {
			// Every other command starts the launcher from a new thread, wrapped in a delayed
			// runnable, so start returns at once.
			final LauncherRunnable startLauncher = new LauncherRunnable(this,
					args, primaryStage);
			final DelayedRunnable runDelayedStart = new DelayedRunnable(this,
					startLauncher);
			final Thread startThread = new Thread(runDelayedStart);
			startThread.start();
		}
	}

	/**
	 * Notifies the preloader that the application is about to start.
	 */
	private static void notifyPreloaderBeforeStart() {
		try {
			// Does nothing before init has stored the instance. Failures are only logged, so the
			// callers' finally blocks cannot throw from here.
			if (application != null) {
				application
						.notifyPreloader(new Preloader.StateChangeNotification(
								Preloader.StateChangeNotification.Type.BEFORE_START));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs the application from the launcher.
	 */
	public static void initFromLauncher(final Stage startStage,
			final AppLauncher launcher) {
		logger.debug("initFirst");
		try {
			// Kept so doExit can stop it once all frames are closed.
			SignAnywhere.launcher = launcher;
			// false marks local launcher arguments, as opposed to the remote path in initFromArgs.
			handleAction(launcher.getOptions(), false);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// The preloader is notified even when handling the action failed.
			notifyPreloaderBeforeStart();
		}
	}

	/**
	 * Runs the application from a remote script.
	 */
	public static void initFromArgs(final String[] options) {
		logger.debug("initFromRemote");
		try {
			handleAction(LaunchArguments.parse(options), true);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			notifyPreloaderBeforeStart();
		}
	}

	/**
	 * Synchronized, so launcher and remote requests are processed one at a time. While an update
	 * is queued or running, each request is dropped.
	 */
	private synchronized static void handleAction(final LaunchArguments opts,
			final boolean remote) {
		if (updateRunning) {
			logger.warn("updateRunning, action cancelled");
			return;
		}
		initialize();
		final String action = opts.getCommand();
		if ("-update".equals(action)) {
			// The flag is set before scheduling, so requests arriving before runUpdate starts are
			// already rejected.
			updateRunning = true;
			Platform.runLater(() -> runUpdate(opts));
			return;
		}
		// -cleanup does not return. After the cleanup, the same arguments continue into file
		// handling or window opening.
		if ("-cleanup".equals(action)) {
			AppInstaller.cleanupUpdateLocation(opts);
		}
		// Arguments with files, or an action listed in ACTION_OPTIONS, go to the command-line
		// handler. A bare launch brings the first existing frame forward, or opens a new empty
		// document when there is none.
		if (opts.hasFiles()
				|| LaunchArguments.ACTION_OPTIONS.contains(action)) {
			CommandLineFileHandler.handleArguments(null, action, opts.getFiles());
		} else {
			final AppFrame last = AppFrame.getFirst();
			if (last != null) {
				last.bringToFront();
			} else
				createDocument(null, null);
		}
	}

	protected static void createDocument(final AppFrame appFrame, final String docType) {
		createDocumentWithFiles(appFrame, docType, null);
	}

	protected static void createDocumentWithFiles(final AppFrame appFrame, final String docType, final List<File> files) {
		final FileAction task = new FileAction(FileAction.FileActionType.NEW, files);
		task.setDocType(docType);
		// next document instead of a new window
		final DocumentHandler doc = appFrame != null ? appFrame.getContent()
				.getDocumentController() : null;
		// A frame whose document is still new is reused by opening the requested type in it;
		// otherwise a NEW action goes to a fresh frame.
		if (doc != null && doc.isNew()) {
			doc.openDocument(docType);
		} else
			dispatchAction(appFrame, task);
	}

	protected static void openFile(AppFrame appFrame, final File file) {
		// Order of preference: a frame already showing the file, then the given frame if its
		// document is unmodified and has no file, and only then a new frame.
		AppFrame frame = AppFrame.findByFile(file);
		if (frame != null) {
			frame.bringToFront();
			return;
		}
		if (appFrame != null) {
			// reuse the frame which is empty
			final DocumentHandler doc = appFrame.getContent()
					.getDocumentController();
			if (!doc.isModified() && doc.getFile() == null) {
				doc.openFile(file);
				return;
			}
		}
		dispatchAction(null, new FileAction(FileAction.FileActionType.OPEN, Collections.singletonList(file)));
	}

	private static void dispatchAction(final AppFrame sourceFrame, final FileAction task) {
		// The new frame is positioned after the source frame, or after the last frame when none is
		// given.
		AppFrame from = sourceFrame;
		if (from == null)
			from = AppFrame.getLast();
		// No frame at all means this is the first window, so configuration is initialised now and
		// main-window setup runs after the frame is shown.
		if (from == null)
			initConfig();
		final AppFrame to = AppFrame.create();
		to.setPendingAction(task);
		to.positionAfter(from);
		to.show();
		notifyPreloaderBeforeStart();
		if (from == null) {
			initMainWindow(to);
		}
	}

	/**
	 * Runs its body only once, guarded by frameInitialized, which is set only at the end. It
	 * preloads the license, version info and web view, and starts the update check, the
	 * certificate status monitor and the trusted-list updater thread.
	 */
	private static synchronized void initMainWindow(final AppFrame mainWindow) {
		if (frameInitialized)
			return;
		// Mac toolbar fix
		if (SystemUtils.isMac) {
			MenuBarSkin.setDefaultSystemMenuBar(new MainMenuBar(null));
		}
		// pre-load license
		LicenseDialog.showIfChanged(null);
		// show build info
		VersionInfoDialog.show(mainWindow.getStage(), true);
		// check for updates in background
		final UpdateManager updatemgr = UpdateManager.getInstance();
		updatemgr.startCheck();
		// start certificate status monitor
		final CertificateStatusMonitor mgr = CertificateStatusMonitor
				.getInstance();
		mgr.start();
		startBackground();
		// pre-load web view
		BrowserDialog.preloadWebView();
		frameInitialized = true;
	}

	private static void startBackground() {
		final Thread trustedListUpdater = new TrustedListUpdater();
		trustedListUpdater.start();
	}

	/**
	 * Runs on the FX thread, and any existing frame cancels the update. The flag is cleared in
	 * finally whether the dialog returns, the update is cancelled or it fails; a failure also
	 * requests exit.
	 */
	private static void runUpdate(LaunchArguments opts) {
		logger.debug("runUpdate");
		try {
			updateRunning = true;
			if (AppFrame.getFirst() != null) {
				logger.warn("hasFrames, update cancelled");
				return;
			}
			ApplyUpdateDialog.show(null,
					opts.getTargetFile(), opts.getSourceFile());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			exit();
		} finally {
			updateRunning = false;
		}
	}

	/**
	 * Releases the resources and exits the application.
	 */
	public static synchronized void cleanupResources() {
		// Preferences, caches, temp files and log files are handled before exit is requested. exit
		// itself is only scheduled and can still be abandoned if a frame refuses to close.
		AppPreferences.flushPreferencesQuietly();
		PreviewProvider.clearCache();
		AppDirectories.cleanupTempFiles();
		AppDirectories.cleanupTmpDir();
		FileUtils.cleanupLogFiles();
		exit();
	}

	/**
	 * Checks if there are frames and closes the application.
	 */
	public static void exitIfNoFrames() {
		// Returns without any cleanup while at least one frame remains.
		if (AppFrame.hasFrames()) {
			return;
		}
		cleanupResources();
	}

	public static void exit() {
		// No hook means frames are closed with force in doExit.
		exitWithHook((Thread) null);
	}

	/**
	 * Launches the given process when exiting the application.
	 */
	public static void runProcess(final ProcessBuilder builder) {
		// A null builder behaves like exit(). Otherwise the process is wrapped in a
		// ProcessOnExitThread, which doExit registers as a JVM shutdown hook, and frames are
		// closed without force.
		Thread t = null;
		if (builder != null) {
			t = new ProcessOnExitThread(builder);
		}
		exitWithHook(t);
	}

	/**
	 * Checks if all frames may be closed and runs the registered task when
	 * exiting.
	 */
	public static void exitWithHook(final Thread exitHook) {
		// Deferred to the FX thread because closing frames and Platform.exit touch the UI; the
		// call returns immediately.
		Platform.runLater(() -> doExit(exitHook));
	}

	/**
	 * Closes the application.
	 */
	private static void doExit(final Thread exitHook) {
		logger.debug("exit: running = " + exiting);
		// Blocks re-entry, for example when closing a frame issues another exit request while this
		// one is still running.
		if (exiting) {
			return;
		}
		try {
			exiting = true;
			if (exitHook != null) {
				// A hook is remembered across calls, so a later exit without a hook still
				// registers it.
				shutdownHook = exitHook;
			}
			final boolean forceClose = exitHook == null;
			// Frames are closed one at a time from the first. If any refuses, the exit is
			// abandoned and finally clears exiting so the exit can be retried.
			while (AppFrame.hasFrames()) {
				final AppFrame first = AppFrame.getFirst();
				if (!first.closeFrame(forceClose)) {
					return;
				}
			}
			if (launcher != null) {
				launcher.stop();
			}
			// Downloaded update files are deleted only when no hook is registered.
			if (shutdownHook != null) {
				Runtime.getRuntime().addShutdownHook(shutdownHook);
			} else {
				UpdateManager.getInstance().deleteDownloadedFiles();
			}
			logger.debug("<exit>");
			Platform.exit();
			// System.exit does not return normally, so the finally block matters only on the
			// abandoned path.
			System.exit(0);
		} finally {
			exiting = false;
		}
	}

	/**
	 * Prepares the environment once.
	 */
	public static synchronized void initialize() {
		// Later calls return immediately; the flag is set only after every step has run.
		if (initialized) {
			return;
		}
		long now = System.currentTimeMillis();

		// On Windows, the JNA boot library path is set to the bundled native folder that matches
		// the JVM bitness, for example root/app/lib/native/win64 on a 64-bit JVM. Any failure
		// keeps the default lookup.
		if (SystemUtils.isWindows) {
			try {
				// force loading win64/win32 binaries
				final File root = AppInstaller.getCurrentRootDir();
				final String bitness = SystemUtils.isWindows64 ? "win64"
						: "win32";
				final File nativePath = FileUtils.resolvePath(root, "app",
						"lib", "native", bitness);
				logger.debug("jnaBootLibraryPath: " + nativePath);
				System.setProperty("jna.boot.library.path",
						nativePath.getAbsolutePath());
			} catch (Exception e) {
				logger.debug(e.getMessage() + ": ignore, use the default impl");
			}
		}
		// set defaults
		setConfigProperties();
		// pre-init config manager
		initConfig();
		// deploy native PKCS#11 wrapper
		boolean deployed = false;
		// The PKCS#11 wrapper is first deployed from the bundled native folder, which is under
		// Contents/Java on macOS and under app elsewhere. If that throws or reports failure, the
		// no-argument deploy is used instead.
		try {
			final File root = AppInstaller.getCurrentRootDir();
			final File nativePath = FileUtils.resolvePath(
					SystemUtils.isMac ? FileUtils.resolvePath(root, "Contents",
							"Java") : FileUtils.resolvePath(root, "app"),
					"lib", "native");
			deployed = LibInstaller.deployPKCS11(nativePath, false);
		} catch (Exception e) {
			logger.debug(e.getMessage() + ": ignore, use the default impl");
		}
		if (!deployed) {
			LibInstaller.deployPKCS11();
		}
		// deploy SHA1DC native library
		deployed = false;
		// The same two-step deployment for the SHA1DC library; deployed is reset first so the
		// previous result does not carry over.
		try {
			final File root = AppInstaller.getCurrentRootDir();
			final File nativePath = FileUtils.resolvePath(
					SystemUtils.isMac ? FileUtils.resolvePath(root, "Contents",
							"Java") : FileUtils.resolvePath(root, "app"),
					"lib", "native");
			deployed = LibInstaller.deploySHA1DC(nativePath, false);
		} catch (Exception e) {
			logger.debug(e.getMessage() + ": ignore, use the default impl");
		}
		if (!deployed) {
			LibInstaller.deploySHA1DC();
		}
		initialized = true;
		// Logs the elapsed time in milliseconds.
		logger.debug("initialized: " + (System.currentTimeMillis() - now));
	}

	/**
	 * Sets the locale first, then the temp directory and the user-dependent properties. It is also
	 * called directly for the first window and on the privileged update path, where initialize has
	 * not run.
	 */
	private static synchronized void initConfig() {
		// update locales
		LocalizedStrings.setLocale(LocalizedStrings.detectLocale());
		// defaults
		ConfigManager.setProperty("edoc.temp.dir",
				AppDirectories.getTempFile(true).getAbsolutePath());
		// update params
		setUserProperties();
	}

	/**
	 * Copies the document creator name and the trusted-list proxy URL from preferences into the
	 * configuration, then applies the proxy settings.
	 */
	public static void setUserProperties() {
		ConfigManager.setProperty("edoc.user.name",
				AppPreferences.getDocCreator());
		ConfigManager.setProperty("tsl.proxy.url",
				AppPreferences.getTslProxyUrl());
		ProxySettings.applyProxySettings();
	}

	// добавим пользовательский properties-файл
	private static void setCustomPropertiesFile() {
		// Runs from the static initializer. If the properties file exists in the application
		// directory, its URL is published as a system property; otherwise nothing is set, and
		// errors are only logged.
		try {
			final File appDir = AppDirectories.getAppDir(false);
			final File fileUrl = new File(appDir, "eparaksts.properties");
			if (fileUrl.isFile()) {
				logger.debug("setCustomEDocPropertiesFile: " + fileUrl.getAbsolutePath());
				System.setProperty("eparaksts.properties.url", 
						fileUrl.toURI().toURL().toExternalForm());
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private static void setConfigProperties() {
		ConfigManager.setProperty("eparaksts.product.type", "1");
		ConfigManager.setProperty("eparaksts.product.version",
				getProductVersion());

		// The CRL and certificate base URLs are overridden only when the environment preference is
		// non-empty; the signature profile is only logged.
		final String crlBaseUrl = AppPreferences.getEnvCrlBaseUrl();
		logger.info("init crlBaseUrl: " + crlBaseUrl);
		if (crlBaseUrl != null && crlBaseUrl.length() != 0) {
			ConfigManager.setProperty("crl.base.url", crlBaseUrl);
		}
		final String certBaseUrl = AppPreferences.getEnvCertBaseUrl();
		logger.info("init certBaseUrl: " + certBaseUrl);
		if (certBaseUrl != null && certBaseUrl.length() != 0) {
			ConfigManager.setProperty("cert.base.url", certBaseUrl);
		}
		final String signatureProfile = AppPreferences.getEnvSignatureProfile();
		logger.info("init signatureProfile: " + signatureProfile);
	}

	public static String getTitle() {
		return MessageFormat.format(
				LocalizedStrings.getString("SignAnywhere.5"), getProductName());
	}

	public static String getProductName() {
		// Each metadata getter falls back to a built-in default when the bundled resource lacks
		// the key or failed to load.
		return loadProperties().getProperty(PRODUCT_NAME_KEY, "eParakst\u012bt\u0101js 3.0");
	}

	public static String getProductVersion() {
		return loadProperties().getProperty(PRODUCT_VERSION_KEY, "1.0.0");
	}

	public static String getBundleName() {
		return loadProperties().getProperty(BUNDLE_NAME_KEY, "eparakstitajs3");
	}

	public static Date getBundleDate() {
		// Defaults to the current time. A missing or unparsable stored value is logged and this
		// default is returned.
		Date result = new Date();
		try {
			result = DateFormats.BUNDLE_DATE.parse(loadProperties()
					.getProperty(BUNDLE_DATE_KEY, ""));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	private static Properties loadProperties() {
		// The lock makes concurrent first calls load the resource only once.
		synchronized (propertiesLock) {
			// read properties
			if (properties == null || properties.isEmpty()) {
				properties = new Properties();
				InputStream istr = null;
				try {
					istr = SignAnywhere.class.getResourceAsStream("/signanywhere.properties.xml");
					properties.loadFromXML(istr);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				} finally {
					FileUtils.closeQuietly((Closeable) istr);
				}
			}
			return properties;
		}
	}

	public static void showUserManual(Stage stage) {
		try {
			final String lang = LocalizedStrings.getLocale().getLanguage();
			// The manual name is built from the bundle name and the UI language; for example,
			// bundle x and language en give x-user-en.pdf. The file is copied from the classpath
			// into the application directory and then opened with the system's default
			// application.
			final String fname = getBundleName() + "-user-" + lang + ".pdf";
			final URL src = SignAnywhere.class.getResource("/" + fname);
			final File dst = new File(AppDirectories.getAppDir(true), fname);
			FileUtils.updateFromResource(dst, src, true);
			SystemUtils.openFileWithApplication(dst, null);
		} catch (Exception e) {
			// Any failure, including a missing resource for the language, is logged and reported
			// in an error dialog on the given stage.
			logger.error(e.getMessage(), e);
			ErrorReportDialog.showError(stage,
					LocalizedStrings.getString("SignAnywhere.2"), e);
		}
	}

	// running parent apps
	private static Application application;
	private static AppLauncher launcher;

	// flags
	private static boolean frameInitialized = false;
	/**
	 * Set only at the end of initialize, so a failed run is repeated on the next call.
	 */
	private static boolean initialized = false;
	/**
	 * True only while doExit is running; it prevents nested exits.
	 */
	private static boolean exiting = false;
	/**
	 * Set when an update is queued in handleAction, cleared on the FX thread, and read in
	 * handleAction.
	 */
	private static volatile boolean updateRunning = false;

	// hooks
	private static Thread shutdownHook;

}
