/*
 * Detects the host operating system once, at class load, from the os.name and os.arch properties,
 * and offers static helpers that branch on those flags. The helpers look up installed component
 * versions, open files and links, reveal files in the file browser, start a PIN tool, compose mail
 * with attachments, report the OS name, version and architecture, and find screens and locales.
 * Versions come from pkgutil on macOS, dpkg on Linux and the registry Uninstall keys on Windows.
 * Every external command goes through startProcess, and version queries also pass through
 * readProcessOutput. The class has no mutable fields of its own, though setDefaultLocale changes
 * JVM-wide defaults.
 */
package lv.synerix.signanywhere.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;
import javafx.stage.Stage;

import lombok.SneakyThrows;

import lv.synerix.signanywhere.SignAnywhereException;
import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.installer.AppInstaller;
import lv.synerix.signanywhere.installer.WindowsLauncher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Module for detection of OS.
 */
public final class SystemUtils {

    private final static Logger logger = LogManager.getLogger(SystemUtils.class);
    /**
     * Lowercased once so the flag checks below can use plain substring tests, for example "Mac OS
     * X" becomes "mac os x" and contains "mac".
     */
    private final static String osName = System.getProperty("os.name").toLowerCase();
    /**
     * Reflects the running JVM's architecture, not necessarily the OS's; getOsArchitecture adds an
     * environment check on Windows for that case.
     */
    private final static String osArch = System.getProperty("os.arch").toLowerCase();

    /**
     * Each flag is a final static computed once at class initialisation, so it cannot change
     * during a run; at most one of isMac, isWindows, isLinux and isSolaris is true for a given
     * os.name that contains only one of those words.
     */
    public final static boolean isMac = osName.contains("mac");
    public final static boolean isMacArm64 = isMac && osArch.contains("aarch64");
    public final static boolean isWindows = osName.contains("windows");
    /**
     * Any arch string containing "64" counts, so "amd64" sets it, while a JVM reporting "x86"
     * leaves it false.
     */
    public final static boolean isWindows64 = isWindows && osArch.contains("64");
    public final static boolean isLinux = osName.contains("linux");
    public final static boolean isLinux64 = isLinux && osArch.contains("64");
    /**
     * True for arch strings such as "x86" or "i386" that contain "86" but not "64"; "amd64" is
     * excluded by the second test.
     */
    public final static boolean isLinux32 = isLinux && osArch.contains("86") && !osArch.contains("64");
    public final static boolean isSolaris = osName.contains("solaris");
    /** The same flags under the names that other callers use. */
    public final static boolean IS_MAC = isMac;
    public final static boolean IS_WINDOWS = isWindows;
    public final static boolean IS_LINUX = isLinux;

    public final static String adobeReaderName = "Adobe Reader";

    /**
     * Product keys accepted by getProductVersion and getVersionOrDefault; each maps to a
     * platform-specific package id or registry name pattern there.
     */
    public final static String coreKey = "CORE";
    public final static String gemaltoKey = "GEMALTO";
    public final static String eidKey = "EID";
    public final static String oberthurKey = "OBERTHUR";
    public final static String pluginKey = "PLUGIN";

    /**
     * Read and lowercased at class load, so a later setDefaultLocale call does not change this
     * value.
     */
    public final static String userLanguage = System.getProperty("user.language").toLowerCase();

    SystemUtils() {
    }

    /**
     * Never throws: a null or empty version, or any exception from the lookup, yields
     * defaultValue, and the exception is logged. On a platform with no branch in
     * getProductVersion, such as Solaris, the lookup returns null and the default is used.
     */
    public static String getVersionOrDefault(String key, String defaultValue) {
        try {
            String version = getProductVersion(key);
            if (version == null || version.length() == 0) {
                return defaultValue;
            }
            return version;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return defaultValue;
        }
    }

    @SneakyThrows
    public static String getProductVersion(String productName) {
        String result = null;
        if (isMac) {
            String pkg = null;
            if (gemaltoKey.equals(productName)) {
                pkg = "com.gemalto.classicclient.pkg";
            } else if (eidKey.equals(productName)) {
                pkg = "org.latvia-eid.mac";
            } else if (oberthurKey.equals(productName)) {
                pkg = "com.idemia.awp.pkcs11";
            } else if (coreKey.equals(productName)) {
                pkg = "lv.synerix.signanywhere.pkg";
            } else if (pluginKey.equals(productName)) {
                pkg = "lv.eparaksts.tokensigning.pkg";
            }
            // readProcessOutput returns null when pkgutil exits non-zero, for example when the
            // package is not installed, so the result stays null.
            if (pkg != null) {
                List<String> command = new ArrayList<>();
                command.add("pkgutil");
                command.add("--pkg-info");
                command.add(pkg);
                LineNumberReader reader = null;
                try {
                    reader = readProcessOutput(command);
                    if (reader != null) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // The prefix "version: " is 9 characters, so "version: 5.0.1" yields
                            // "5.0.1"; if several lines match, the last one wins.
                            if (line.startsWith("version: ")) {
                                result = line.substring(9);
                            }
                        }
                    }
                } finally {
                    // Runs even when reading throws, so the process output stream is released on
                    // every path.
                    FileUtils.closeQuietly(reader);
                }
            }
        } else if (isLinux) {
            String pkg = null;
            if (gemaltoKey.equals(productName)) {
                pkg = "libclassicclient";
            } else if (eidKey.equals(productName)) {
                pkg = "latvia-eid-middleware";
            } else if (oberthurKey.equals(productName)) {
                pkg = "awp";
            } else if (coreKey.equals(productName)) {
                pkg = "eparakstitajs3";
            } else if (pluginKey.equals(productName)) {
                pkg = "eparaksts-token-signing";
            }
            // An unknown product key leaves pkg null and no command is run.
            if (pkg != null) {
                List<String> command = new ArrayList<>();
                command.add("dpkg");
                command.add("-s");
                command.add(pkg);
                LineNumberReader reader = null;
                try {
                    reader = readProcessOutput(command);
                    if (reader != null) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("Version: ")) {
                                line = line.trim();
                                // drop the package revision after the first '-'
                                int index = line.indexOf("-");
                                // Example: "Version: 1.2.3-4" has its first '-' at index 14, so
                                // substring(9, 14) gives "1.2.3"; with no '-' indexOf returns -1
                                // and the rest of the line is kept. The prefix guarantees any '-'
                                // lies past index 0.
                                result = line.substring(9, (index > 0) ? index : line.length());
                            }
                        }
                    }
                } finally {
                    FileUtils.closeQuietly(reader);
                }
            }
        } else if (isWindows) {
            // The first argument must match the lowercased DisplayName and the optional second
            // must match the lowercased Publisher; both are regular expressions matched against
            // the whole string.
            if (gemaltoKey.equals(productName)) {
                result = findWindowsDisplayVersion("classic client.*", ".*gemalto.*");
            } else if (eidKey.equals(productName)) {
                result = findWindowsDisplayVersion("latvia eid.*", null);
            } else if (oberthurKey.equals(productName)) {
                result = findWindowsDisplayVersion("awp.*", ".*oberthur.*|.*idemia.*");
            } else if (coreKey.equals(productName)) {
                result = findWindowsDisplayVersion("eparakst.*js 3.*", ".*euso.*|.*centrs.*");
            } else if (pluginKey.equals(productName)) {
                result = findWindowsDisplayVersion("eparaksts token sign.*", ".*euso.*");
            }
        }
        return result;
    }

    private static String findWindowsDisplayVersion(String name, String publisher) {
        return findWindowsUninstallValue(name, publisher, "DisplayVersion");
    }

    private static String findWindowsInstallLocation(String name, String publisher) {
        return findWindowsUninstallValue(name, publisher, "InstallLocation");
    }

    /**
     * The 32-bit view is searched only when the first search finds no matching entry at all, so a
     * match in the 64-bit view always takes precedence.
     */
    private static String findWindowsUninstallValue(String name, String publisher, String valueName) {
        // KEY_WOW64_64KEY first, then KEY_WOW64_32KEY
        String result = searchUninstallRegistry(name, publisher, valueName, 256);
        if (result == null) {
            result = searchUninstallRegistry(name, publisher, valueName, 512);
        }
        return result;
    }

    /**
     * Enumerates every subkey of the Uninstall key, filters entries by display name and optional
     * publisher, collects the requested value from each match, and returns the highest according
     * to AppInstaller.isNewerVersion, or null when nothing matches. The flag selects the registry
     * view and is OR-ed into the read mask.
     */
    private static String searchUninstallRegistry(String name, String publisher, String key, int flag) {
        List<String> versions = new ArrayList<>();
        // HKEY_LOCAL_MACHINE
        int root = -2147483646;
        // KEY_READ
        int mask = 0x20019 | flag;
        String uninstallPath = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
        List<String> keys = RegistryUtils.readKeys(root, uninstallPath, mask);
        for (String itemKey : keys) {
            String itemPath = uninstallPath + "\\" + itemKey;
            Map<String, String> values = RegistryUtils.readAllValues(root, itemPath, mask);
            // Subkeys without readable values are skipped instead of failing the whole search.
            if (values == null || values.size() == 0) {
                continue;
            }
            String nameValue = (String) values.get("DisplayName");
            // String.matches needs the whole string to match, which is why the patterns end in
            // ".*"; for example "Latvia eID Middleware" lowercases to "latvia eid middleware" and
            // matches "latvia eid.*".
            if (nameValue == null || !nameValue.toLowerCase().matches(name)) {
                continue;
            }
            // A null publisher pattern disables the publisher check, so any publisher is accepted.
            if (publisher != null) {
                String publisherValue = (String) values.get("Publisher");
                if (publisherValue == null || !publisherValue.toLowerCase().matches(publisher)) {
                    continue;
                }
            }
            logger.debug(values.toString());
            versions.add((String) values.get(key));
        }
        // Linear scan: the current pick is replaced whenever
        // AppInstaller.isNewerVersion(currentPick, candidate) returns true, so with one match that
        // match's value is returned unchanged.
        if (versions.size() != 0) {
            String maxVersion = versions.get(0);
            for (int i = 1; i < versions.size(); i++) {
                String version = versions.get(i);
                if (AppInstaller.isNewerVersion(maxVersion, version)) {
                    maxVersion = version;
                }
            }
            return maxVersion;
        }
        return null;
    }

    @SneakyThrows
    public static void openFileWithApplication(File file, String application) {
        try {
            String path = file.getCanonicalPath();
            logger.debug("openFileWithApplication: " + path + ", " + application);
            if (isMac) {
                List<String> command = new ArrayList<>();
                command.add("open");
                // With "open", -b selects the application by bundle identifier and -a by
                // application name; with no application, "open" uses the default handler.
                if (application != null) {
                    if (application == adobeReaderName) {
                        command.add("-b");
                        command.add("com.adobe.Reader");
                    } else {
                        command.add("-a");
                        command.add(application);
                    }
                }
                command.add(path);
                startProcess(command);
            } else if (isLinux) {
                List<String> command = new ArrayList<>();
                if (application != null) {
                    if (application == adobeReaderName) {
                        // the path is passed as a positional argument so the shell never parses it
                        command.add("sh");
                        command.add("-c");
                        command.add("$(locate -we acroread | grep -F bin | grep -v intellinux) \"$1\"");
                        command.add("sh");
                        command.add(path);
                    } else {
                        // The command stays empty in this case, so the check below skips starting
                        // any process and the call silently does nothing.
                        logger.debug("openFileWithApplication: open with " + application + " is not implemented.");
                    }
                } else {
                    command.add("xdg-open");
                    command.add(path);
                }
                if (!command.isEmpty()) {
                    startProcess(command);
                }
            } else {
                // The file object is passed as given, while the macOS and Linux branches use its
                // canonical path.
                Desktop.getDesktop().open(file);
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null && message.toLowerCase().contains("error message:")) {
                throw new SignAnywhereException(e.getMessage(), e, 11);
            } else {
                throw e;
            }
        }
    }

    /**
     * A malformed URL is only logged, so callers get no signal that nothing was opened.
     */
    public static void openLink(String url) {
        try {
            URI uri = new URI(url);
            openUri(uri);
        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Open link in default browser.
     */
    public static void openUri(URI uri) {
        logger.debug("openLink: " + uri);
        try {
            // The process is started and not awaited; any IOException is logged and swallowed
            // here, unlike in openFileWithApplication.
            if (SystemUtils.isMac) {
                List<String> command = new ArrayList<>();
                command.add("open");
                command.add(uri.toString());
                startProcess(command);
            } else if (SystemUtils.isLinux) {
                List<String> command = new ArrayList<>();
                command.add("xdg-open");
                command.add(uri.toString());
                startProcess(command);
            } else {
                Desktop.getDesktop().browse(uri);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @SneakyThrows
    public static void revealInFileBrowser(File file) {
        List<String> command = new ArrayList<>();
        // Resolved before branching, so an IOException from canonicalisation is thrown on every
        // platform, even where no command is built.
        String path = file.getCanonicalPath();
        if (isMac) {
            command.add("open");
            command.add("-R");
            command.add(path);
        } else if (isWindows) {
            command.add("explorer");
            // explorer receives "/select," and the path as separate arguments, which opens the
            // folder with the file highlighted.
            command.add("/select,");
            command.add(path);
        }
        // On Linux and other platforms no command is built and the call has no effect.
        if (!command.isEmpty()) {
            logger.debug("revealInFileBrowser: " + command);
            startProcess(command);
        }
    }

    /**
     * Every failure, including a missing PinTool on Windows, is logged and rethrown as a
     * RuntimeException carrying the original message and cause.
     */
    public static void launchPinTool() {
        List<String> command = new ArrayList<>();
        try {
            if (isMac) {
                command.add("open");
                command.add("-a");
                command.add("Latvia-eID-PinTool");
                startProcess(command);
            } else if (isLinux) {
                command.add("sh");
                command.add("-c");
                command.add("$(locate -we eidlv-pintool | grep -m 1 -F bin)");
                startProcess(command);
            } else {
                // On every platform except macOS and Linux the executable is located first and
                // started by its absolute path.
                File file = findWindowsPinTool();
                if (file == null || !file.exists()) {
                    throw new RuntimeException("PinTool not found!");
                }
                String path = file.getAbsolutePath();
                command.add(path);
                startProcess(command);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The registry InstallLocation of a matching entry is tried first; only if that yields no
     * existing file are the two default Program Files folders on the system drive checked, in that
     * order. Returns null when none exists.
     */
    private static File findWindowsPinTool() {
        String exe = "PinTool.exe";

        String folder = findWindowsInstallLocation("latvia eid.*", null);
        if (folder != null) {
            File file = new File(folder, exe);
            logger.debug("findWindowsPinTool: " + file);
            if (file.exists()) {
                return file;
            }
        }

        String drive = getWindowsSystemDrive();
        String[] paths = new String[]{
            drive + "\\Program Files\\Latvia eID Middleware\\" + exe,
            drive + "\\Program Files (x86)\\Latvia eID Middleware\\" + exe
        };

        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @SneakyThrows
    public static Process startProcess(List<String> command) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // A null directory makes the child inherit the current working directory of the Java
            // process.
            builder.directory(null);
            return builder.start();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }

    @SneakyThrows
    private static LineNumberReader readProcessOutput(List<String> command) {
        logger.debug("getOutput: " + command);
        Process process = startProcess(command);
        // Blocks until the command finishes and only then wraps its standard output, so the
        // returned reader reads output already produced.
        int exitCode = process.waitFor();
        // A non-zero exit returns null, and getProductVersion treats that as no version found.
        if (exitCode == 0) {
            return new LineNumberReader(new InputStreamReader(process.getInputStream()));
        }
        logger.debug("getOutput: Error: exitCode = " + exitCode);
        return null;
    }

    /**
     * Falls back to "C:" when the SystemDrive environment variable is unset or empty.
     */
    private static String getWindowsSystemDrive() {
        String drive = System.getenv("SystemDrive");
        logger.debug("getWindowsSystemDrive: " + drive);
        if (drive == null || drive.length() == 0) {
            drive = "C:";
        }
        return drive;
    }

    /**
     * Return architecture of operating system.
     */
    public static String getOsArchitecture() {
        String arch = System.getProperty("os.arch");
        if (isWindows) {
            String arch1 = System.getenv("PROCESSOR_ARCHITECTURE");
            String arch2 = System.getenv("PROCESSOR_ARCHITEW6432");
            // PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows, so either
            // variable ending in "64" reports "x64" even when the JVM's os.arch says otherwise. On
            // other platforms os.arch is returned unchanged.
            if ((arch1 != null && arch1.endsWith("64")) || (arch2 != null && arch2.endsWith("64"))) {
                arch = "x64";
            }
        }
        return arch;
    }

    /**
     * Return name of operating system.
     */
    public static String getOsName() {
        String name = System.getProperty("os.name");
        if (isWindows) {
            String version = getOsVersion();
            // Only the "10." and "11." results that getOsVersion produces from the registry rename
            // the OS; any other version keeps os.name as reported by the JVM.
            if (version.startsWith("10.")) {
                name = "Windows 10";
            } else if (version.startsWith("11.")) {
                name = "Windows 11";
            }
        }
        return name;
    }

    /**
     * Return operating system version.
     */
    public static String getOsVersion() {
        String version = System.getProperty("os.version");
        if (isWindows) {
            String key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
            // HKEY_LOCAL_MACHINE
            int root = -2147483646;
            // KEY_READ
            int mask = 131097;
            try {
                String build = RegistryUtils.readStringValue(root, key, "CurrentBuildNumber", mask);
                // Checked before ProductName, so a build of 22000 or more yields "11.0" whatever
                // ProductName holds; a build such as "19045" falls through. A non-numeric build
                // makes parseInt throw, which is logged and falls through to the next check.
                if (build != null && Integer.parseInt(build) >= 22000) {
                    logger.debug("getOsVersion: buildNumber: " + build);
                    return "11.0";
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
            try {
                String productName = RegistryUtils.readStringValue(root, key, "ProductName", mask);
                // Example: ProductName "Windows 10 Pro" lowercases to contain "windows 10" and
                // yields "10.0"; if neither registry check succeeds, os.version is returned.
                if (productName != null && productName.toLowerCase().contains("windows 10")) {
                    return "10.0";
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
        return version;
    }

    /**
     * Logs the versions found for three of the product keys, on whichever platform this runs.
     */
    public static void main(String[] args) {
        String key = "EID";
        String versionEid = getProductVersion(key);
        logger.info(key + " version: '" + versionEid + "'");
        key = "GEMALTO";
        String gemaltoVersion = getProductVersion(key);
        logger.info(key + " version: '" + gemaltoVersion + "'");
        key = "CORE";
        String coreVersion = getProductVersion(key);
        logger.info("SA version: '" + coreVersion + "'");
    }

    /**
     * On Windows only the first attachment is handed to WindowsMapi32.sendMessage. Unsupported
     * platforms, and Windows with a result of 2 and no default mail client, raise
     * SignAnywhereException with code 22.
     */
    @SneakyThrows
    public static void sendMessage(String subject, String message, List<File> attachments) {
        if (isWindows) {
            int result = -1;
            try {
                // An empty or null attachment list throws here; the catch logs it, result stays
                // -1, and control continues to WindowsLauncher.sendMessage below.
                File file = attachments.iterator().next();
                result = WindowsMapi32.sendMessage(subject, message, file.getName(), file.getAbsolutePath());
                logger.debug("sendMessage: result: " + result);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
            // Results 0 and 1 end the call; any other value, including -1 after an exception,
            // triggers the WindowsLauncher path unless the code-22 exception is thrown first.
            if (result != 0 && result != 1) {
                if (result == 2 && !hasDefaultMailClient()) {
                    throw new SignAnywhereException("not supported", 22);
                }
                WindowsLauncher.sendMessage(subject, message, attachments);
            }
        } else if (isLinux) {
            List<String> command = new ArrayList<>();
            command.add("nautilus-sendto");
            if (attachments != null) {
                // Each attachment is copied into the application's temporary directory under its
                // own file name, replacing any file of that name, and the copy's path is passed to
                // the command. Two attachments with the same name map to one temporary file.
                File tmpDir = AppDirectories.getTmpDir(true);
                for (File file : attachments) {
                    File temp = new File(tmpDir, file.getName());
                    Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    command.add(temp.getAbsolutePath());
                }
            }
            logger.debug("sendMessage: " + command);
            startProcess(command);
        } else if (isMac) {
            // escaped for use inside an AppleScript string literal
            String attachmentPath = attachments.get(0).getAbsolutePath()
                    .replace("\\", "\\\\").replace("\"", "\\\"");
            List<String> command = new ArrayList<>();
            command.add("osascript");
            command.add("-ss");
            command.add("-se");
            command.add("-e");
            command.add("tell application \"Mail\"");
            command.add("-e");
            command.add("set theMessage to make new outgoing message");
            command.add("-e");
            command.add("tell theMessage to make new attachment with properties {file name:\"" + attachmentPath + "\"}");
            command.add("-e");
            command.add("activate");
            command.add("-e");
            command.add("end tell");
            // The command is started and not awaited; only the first attachment is added to the
            // new outgoing message.
            startProcess(command);
        } else {
            throw new SignAnywhereException("not supported", 22);
        }
    }

    /**
     * True when either the per-user or the per-machine default mail client value is non-blank; the
     * other entries of the registry map are not consulted.
     */
    public static boolean hasDefaultMailClient() {
        Map<String, String> values = getMailRegistryInfo();
        return !TextUtils.isBlank(values.get("UserMailDefault")) || !TextUtils.isBlank(values.get("MachineMailDefault"));
    }

    /**
     * Reads run in order, and the first failure stops the rest: the map keeps only entries put
     * before the exception, which is logged rather than thrown. A read that returns null still
     * stores the key with a null value.
     */
    public static Map<String, String> getMailRegistryInfo() {
        Map<String, String> result = new HashMap<>();
        try {
            String key = "SOFTWARE\\Clients\\Mail";
            // KEY_READ
            int mask = 131097;
            // HKEY_CURRENT_USER
            String value = RegistryUtils.readStringValue(-2147483647, key, "", mask);
            result.put("UserMailDefault", value);

            // HKEY_LOCAL_MACHINE
            value = RegistryUtils.readStringValue(-2147483646, key, "", mask);
            result.put("MachineMailDefault", value);

            // Stored as the list's string form, or null when the key list cannot be read.
            List<String> strings = RegistryUtils.readKeys(-2147483646, key, mask);
            result.put("MachineMailKeys", (strings != null) ? strings.toString() : null);

            key = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
            value = RegistryUtils.readStringValue(-2147483646, key, "ReleaseId", mask);
            result.put("ReleaseId", value);

            key = "SYSTEM\\CurrentControlSet\\Control\\Nls\\CodePage";
            value = RegistryUtils.readStringValue(-2147483646, key, "OEMCP", mask);
            result.put("OEMCP", value);

            value = RegistryUtils.readStringValue(-2147483646, key, "ACP", mask);
            result.put("ACP", value);

        } catch (Throwable e) {
            logger.warn(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Changes JVM-wide state: the default Locale and the user.country and user.language
     * properties. Failures are logged and not thrown.
     */
    public static void setDefaultLocale() {
        try {
            Locale defaultLocale = new Locale("en", "US");
            Locale.setDefault(defaultLocale);
            System.setProperty("user.country", "US");
            System.setProperty("user.language", "en");
            logger.info("setDefaultLocale: " + Locale.getDefault());
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void logSystemProperties() {
        try {
            StringWriter writer = new StringWriter();
            // Properties.store writes a timestamp comment line followed by escaped key=value
            // lines, all collected in memory and logged as one message.
            System.getProperties().store(new PrintWriter(writer), null);
            logger.info(writer.toString());
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A null stage yields the primary screen; otherwise the screen is chosen by the stage's
     * top-left corner.
     */
    public static Screen getScreenForStage(Stage stage) {
        if (stage == null) {
            return Screen.getPrimary();
        }
        return getScreenForLocation(stage.getX(), stage.getY());
    }

    private static Screen getScreenAtMousePosition() {
        // JavaFX requires a Robot to be constructed on the JavaFX Application Thread; elsewhere
        // its constructor throws.
        Robot robot = new Robot();
        Point2D position = robot.getMousePosition();
        logger.info("getMousePosition: " + position);
        return getScreenForLocation(position.getX(), position.getY());
    }

    public static Screen getScreenForLocation(double x, double y) {
        logger.info("getScreenForLocation: " + x + " " + y);
        // A 1x1 rectangle at the point finds the screens containing that point; the first one is
        // used, and the primary screen is the fallback when the point lies on no screen.
        List<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        Iterator<Screen> i = screens.iterator();
        if (i.hasNext()) {
            Screen screen = i.next();
            logger.info("getScreenForLocation: " + screen);
            return screen;
        }
        return Screen.getPrimary();
    }

    /**
     * Returns null on other platforms or when the registry value is absent.
     */
    public static String getWindowsGeoName() {
        String result = null;
        if (isWindows) {
            // HKEY_CURRENT_USER, KEY_READ
            result = RegistryUtils.readStringValue(-2147483647,
                    "Control Panel\\International\\Geo",
                    "Name", 131097);
        }
        return result;
    }

    public static String getWindowsUserLanguage() {
        String result = null;
        if (isWindows) {
            // HKEY_CURRENT_USER
            List<String> languages = RegistryUtils.readStringArray(-2147483647,
                    "Control Panel\\International\\User Profile",
                    "Languages");
            // Only the first entry of the multi-string value is returned; null when it is missing
            // or empty, or off Windows.
            if (languages != null && languages.size() != 0) {
                result = languages.get(0);
            }
        }
        return result;
    }

}
