/*
 * Hooks into macOS desktop events so that files opened from the system reach the running app.
 * Open-URI events are handled on the desktop handler thread, which accepts only file URIs and
 * passes each path to the FX thread. There each path is queued and a 100 ms timer is restarted,
 * and when the timer finishes the whole batch goes through expandArgs to
 * SignAnywhere.initFromArgs. launch starts the app through initFromLauncher only if no open event
 * has claimed the start before it. The quit handler routes the platform's quit request to
 * SignAnywhere.exit.
 */
package lv.synerix.signanywhere.launcher;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Duration;

import lv.eparaksts.util.Stream;
import lv.synerix.signanywhere.SignAnywhere;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MacAppLauncher extends AppLauncher {

    private static final Logger LOGGER = LogManager.getLogger(MacAppLauncher.class);
    /**
     * Open events less than 100 ms apart are merged into a single initFromArgs call.
     */
    private static final Duration DEBOUNCE_DELAY = Duration.millis(100);

    /**
     * The flag is volatile because handleOpenURI clears it on the desktop handler thread while
     * launch reads it; it starts true so that a plain start runs initFromLauncher.
     */
    private volatile boolean pendingLaunch = true;
    /**
     * The list is touched only on the FX thread, through queueFile via runLater and through the
     * timer's finish handler, so it needs no lock.
     */
    private final ArrayList<String> pendingFiles = new ArrayList<>();
    private final PauseTransition flushTimer = new PauseTransition(DEBOUNCE_DELAY);

    public MacAppLauncher(LaunchArguments options) {
        super(options);

        // The timer is wired before the handlers are installed, so even an early open event finds
        // a working flush.
        flushTimer.setOnFinished(event -> processOpenFiles());
        installDesktopHandlers();
    }

    private void installDesktopHandlers() {
        try {
            if (!Desktop.isDesktopSupported()) {
                LOGGER.error("Desktop integration is not supported");
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                desktop.setOpenURIHandler(event -> handleOpenURI(event.getURI()));
            } else {
                LOGGER.error("Desktop APP_OPEN_URI is not supported");
            }

            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                desktop.setQuitHandler((event, response) -> {
                    LOGGER.debug("handleQuit");
                    // The platform quit is cancelled so the app's own exit decides whether
                    // and how to exit.
                    response.cancelQuit();
                    SignAnywhere.exit();
                });
            }
        } catch (RuntimeException ex) {
            LOGGER.error("Could not install Desktop handlers", ex);
        }
    }

    private void handleOpenURI(URI uri) {
        LOGGER.debug("handleOpenURI: " + uri);
        // Null and non-file URIs are dropped before pendingLaunch is touched, so they never stop
        // launch from initialising the app.
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme())) {
            LOGGER.warn("Ignoring unsupported open URI: " + uri);
            return;
        }

        final String path;
        try {
            path = new File(uri).getPath();
        } catch (IllegalArgumentException ex) {
            LOGGER.error("Could not convert open URI to a file: " + uri, ex);
            return;
        }

        // An open event claims the start, so launch will not also run initFromLauncher and the
        // files go through initFromArgs instead.
        pendingLaunch = false;
        Platform.runLater(() -> queueFile(path));
    }

    private void queueFile(String path) {
        pendingFiles.add(path);
        // playFromStart restarts the timer on each file, so three files arriving 50 ms apart are
        // flushed together, 100 ms after the last one.
        flushTimer.playFromStart();
    }

    private void processOpenFiles() {
        // The batch is copied and cleared before initFromArgs runs, so files arriving during that
        // call start a new batch.
        String[] files = pendingFiles.toArray(new String[0]);
        pendingFiles.clear();
        LOGGER.debug("processOpenFiles: " + Arrays.asList(files));
        SignAnywhere.initFromArgs(expandArgs(files));
    }


    /**
     * Expand command files.
     */
    public static String[] expandArgs(String[] args) {
        // For args ["/t/-sign", "/t/list"], where /t/-sign contains exactly "-sign" and /t/list
        // contains "a.pdf\nb.pdf", the result is ["-sign", "a.pdf", "b.pdf"].
        ArrayList<String> result = new ArrayList<>();
        if (args == null) {
            return new String[0];
        }

        if (args.length > 0) {
            File f1 = new File(args[0]);
            final String fileName1 = f1.getName();
            LOGGER.debug("firstFileName: " + fileName1);
            // Only a first argument that is an existing file named after one of the five commands
            // counts as a command; anything else is copied through unchanged.
            final boolean isCommand =
                    f1.isFile() && ("-batch".equals(fileName1)
                            || "-new".equals(fileName1)
                            || "-sign".equals(fileName1)
                            || "-signpdf".equals(fileName1)
                            || "-export".equals(fileName1));

            if (isCommand) {
                if (args.length < 2) {
                    LOGGER.error("Missing file list for command: " + fileName1);
                    return new String[0];
                }
                try {
                    byte[] bytes1 = Stream.readFile(f1);
                    // The command name is added only if the file holds exactly that name, so
                    // content "-sign\n" does not match and only the listed files are returned.
                    if (fileName1.equals(new String(bytes1, StandardCharsets.UTF_8))) {
                        result.add(fileName1);
                    }
                    File f2 = new File(args[1]);
                    String txt = new String(Stream.readFile(f2), StandardCharsets.UTF_8);
                    // With "\n" as the only delimiter, empty lines are dropped and any "\r" stays
                    // at the end of its line.
                    StringTokenizer st = new StringTokenizer(txt, "\n", false);
                    while (st.hasMoreTokens()) {
                        String ln = st.nextToken();
                        result.add(ln);
                    }
                } catch (IOException exc) {
                    // After a read error the result still holds whatever was added before it, so a
                    // partial list can be returned.
                    LOGGER.error(exc.getMessage(), exc);
                }
            } else {
                for (int i = 0; i < args.length; i++) {
                    result.add(args[i]);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public void launch(Stage stage) {
        LOGGER.debug("launch");
        // Clearing the flag makes the start run once, even if launch is called again.
        if (pendingLaunch) {
            pendingLaunch = false;
            SignAnywhere.initFromLauncher(stage, this);
        }
    }

    @Override
    public void stop() {
        // Nothing to clean up on exit.
    }
}
