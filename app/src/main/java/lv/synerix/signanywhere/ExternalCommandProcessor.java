/*
 * Logs an external command and its files, then passes them to SignAnywhere.initFromArgs with the
 * command placed first; for example, "cmd" with a.pdf becomes ["cmd", "a.pdf"].
 */
package lv.synerix.signanywhere;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalCommandProcessor {

    private static final Logger log = LogManager.getLogger(ExternalCommandProcessor.class);

    public static void handleTestCommand(String cmdLine) {
        log.debug("Test command: " + cmdLine);
    }

    /**
     * appStart is only logged, and files must not be null.
     */
    public static void processCommand(String command, String[] files, boolean appStart) {
        log.debug("handleExternalCommand: " + command);
        log.debug("Files: " + Arrays.asList(files));
        log.debug("AppLaunched: " + appStart);
        List<String> args = new ArrayList<>(Arrays.asList(files));
        args.add(0, command);
        SignAnywhere.initFromArgs(args.toArray(new String[0]));
    }

}
