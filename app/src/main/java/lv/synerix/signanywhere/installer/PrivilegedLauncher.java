/*
 * Runs commands with administrator rights: on Mac by wrapping them in an osascript do shell script
 * call, on Linux through pkexec, and on Windows through WindowsLauncher. launchPrivileged blocks
 * and returns the exit code, while startPrivileged returns the running process of a new JVM that
 * runs a given class. main is a command-line entry that takes a JVM path, a class path value and a
 * class name plus class arguments, starts them elevated and logs the output.
 */
package lv.synerix.signanywhere.installer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.SneakyThrows;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrivilegedLauncher {
    private static final Logger log = LogManager.getLogger(PrivilegedLauncher.class);

    @SneakyThrows
    public static int launchPrivileged(String osaTitle, List<String> sargs, File dir) {
        // On Windows, elevation and waiting are left to WindowsLauncher; elsewhere the command is
        // built here and its streams are inherited, so output goes straight to this process's
        // console.
        if (SystemUtils.IS_WINDOWS) {
            return WindowsLauncher.elevateAndWait(sargs, dir);
        } else {
            List<String> args = buildPrivilegedCommand(osaTitle, sargs);
            log.debug("launchPrivileged: " + args);

            ProcessBuilder pb = new ProcessBuilder(args);
            pb.directory(dir);
            pb.inheritIO();

            Process p = pb.start();
            log.debug("launchPrivileged wait...");
            int ret = p.waitFor();
            log.debug("launchPrivileged result: " + ret);
            return ret;
        }
    }

    public static List<String> buildPrivilegedCommand(String osaTitle, List<String> sargs) {
        List<String> args = new ArrayList<String>();
        if (SystemUtils.IS_MAC) {
            // All parts are joined with single spaces and every double quote is escaped as \" so
            // the string fits inside the quoted AppleScript literal, e.g. say "hi" becomes say
            // \"hi\".
            String cmd = joinCommand(sargs);
            cmd = cmd.replaceAll("\"", "\\\\\"");

            // osascript -e "do shell script “abc def” with administrator privileges"
            args.add("/usr/bin/osascript");
            args.add("-e");
            args.add("do shell script \"" + cmd + "\" administrator privileges true");
        } else if (SystemUtils.IS_LINUX) {
            // pkexec runs env first, so the DISPLAY and XAUTHORITY values of this process are set
            // for the elevated command.
            args.add("/usr/bin/pkexec");
            args.add("env");
            args.add("DISPLAY=" + System.getenv("DISPLAY"));
            args.add("XAUTHORITY=" + System.getenv("XAUTHORITY"));
            args.addAll(sargs);
        } else {
            throw new RuntimeException("buildPrivilegedCommand not supported on " + SystemUtils.getOsName());
        }
        return args;
    }


    /**
     * Joins with single spaces and trims the trailing one; an empty list gives an empty string.
     */
    private static String joinCommand(List<String> sargs) {
        String cmd = "";
        for(int i = 0; i < sargs.size(); ++i) {
            cmd += sargs.get(i) + " ";
        }
        cmd = cmd.trim();
        return cmd;
    }

    /**
     * Run class main in separate JVM instance with elevated privileges
     */
    @SneakyThrows
    public static Process startPrivileged(File dir, String osaTitle, String jvm, String cp, Class clazz,
        String[] args /*command line arguments*/) {
        // The returned process is not waited on, and a null dir falls back to the current working
        // directory.
        List<String> sargs = buildCommandList(osaTitle, jvm, cp, clazz, args);
        ProcessBuilder pb = new ProcessBuilder(sargs);
        log.debug("Privileged command: " + sargs);
        if (dir == null) {
            dir = new File(".");
        }
        pb.directory(dir);
        log.debug("Working dir: " + dir.getAbsolutePath());
        return pb.start();
    }

    /**
     * The parts are the JVM path, the cp value as one element, the class name and then each class
     * argument, after which buildPrivilegedCommand wraps them for the platform.
     */
    public static List<String> buildCommandList(String osaTitle, String jvm, String cp, Class clazz, String[] args) {
        // Each part is its own list element; on macOS buildPrivilegedCommand joins them into one
        // shell script string.
        List<String> sargs = new ArrayList();
        sargs.add(jvm);
        sargs.add(cp);
        sargs.add(clazz.getName());
        if (args != null) {
            for (int ai = 0; ai < args.length; ++ai) {
                sargs.add(args[ai]);
            }
        }

        return buildPrivilegedCommand(osaTitle, sargs);
    }
    
    @SneakyThrows
    public static void main(String[] args) {
        File dir = new File(".");

        String osaTitle = null;
        // Needs at least three arguments: JVM path, class path value and class name; anything
        // after them is passed on to that class. The class is loaded here, so it must also be on
        // this JVM's class path.
        String jvm = args[0];
        String cp = args[1]; 
        Class clazz = Class.forName(args[2]);
        //args[3] is clazz argument
        String[] clazzArgs = null;
        if(args.length > 3) {
            clazzArgs = new String[args.length - 3];
            System.arraycopy(args, 3, clazzArgs, 0, clazzArgs.length);
        }
        Process p = startPrivileged(dir, osaTitle, jvm, cp, clazz, clazzArgs);
        // Both pipes are drained while the child runs, so a child that writes more than a pipe
        // holds does not block.
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> {
            try {
                return FileUtils.readBytes(p.getErrorStream());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Stdout is read to its end on this thread while stderr is read by the async task; only
        // then is the exit code awaited.
        byte[] bytes = FileUtils.readBytes(p.getInputStream());
        int ret = p.waitFor();
        log.debug("Exit code: " + ret);
        log.debug("Std *****************");
        log.debug(new String(bytes, "UTF-8"));
        // Stderr is shown only on a non-zero exit code.
        if (ret != 0) {
            // Only the header goes to standard output; the stderr text itself goes to the debug
            // log.
            System.out.println("Error *****************");
            bytes = err.get();
            log.debug(new String(bytes, "UTF-8"));
        }
    }
}
