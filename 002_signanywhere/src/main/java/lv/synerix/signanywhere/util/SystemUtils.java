/*
 * Detects the operating system once, when the class loads, by testing substrings of the lowercased
 * os.name and os.arch properties, and exposes the results as static flags that every other method
 * branches on. Its helpers work out installed package versions by running pkgutil on macOS or dpkg
 * on Linux, or by searching the Windows Uninstall registry through RegistryAccess. Other helpers
 * open files, URLs, the file browser, a PIN tool and a mail client, through external commands
 * built as argument lists and run by startProcess, or through java.awt.Desktop. Further methods
 * read Windows registry values and choose a JavaFX Screen for a stage or point. The flags are the
 * only shared state, and they never change after the class loads.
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
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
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

public final class SystemUtils {
	private static final Logger LOGGER = LogManager.getLogger(SystemUtils.class);
	/**
	 * Both strings are lowercased once, so all later contains checks are case-insensitive; for
	 * example os.arch "amd64" contains "64" and makes IS_WINDOWS_64 true on Windows.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();
    public static final boolean IS_MAC = OS_NAME.contains("mac");
	public static final boolean IS_MAC_ARM64 = IS_MAC && OS_ARCH.contains("aarch64");
	public static final boolean IS_WINDOWS = OS_NAME.contains("windows");
	public static final boolean IS_WINDOWS_64 = IS_WINDOWS && OS_ARCH.contains("64");
	/**
	 * Requires "86" and no "64", so an arch of "x86_64" counts as 64-bit and "x86" counts as
	 * 32-bit.
	 */
	public static final boolean IS_WINDOWS_32 = IS_WINDOWS && OS_ARCH.contains("86") && !OS_ARCH.contains("64");
	public static final boolean IS_LINUX = OS_NAME.contains("linux");
	public static final boolean IS_LINUX_64 = IS_LINUX && OS_ARCH.contains("64");
	public static final boolean IS_LINUX_32 = IS_LINUX && OS_ARCH.contains("86") && !OS_ARCH.contains("64");
	public static final boolean IS_SOLARIS = OS_NAME.contains("solaris");
	public static final String ADOBE_READER = "Adobe Reader";
    /**
     * Application IDs that getVersion maps to a platform-specific package name or registry filter;
     * any other string yields no lookup.
     */
    public static final String CORE = "CORE";
	public static final String GEMALTO = "GEMALTO";
	public static final String EID = "EID";
	public static final String OBERTHUR = "OBERTHUR";
	public static final String PLUGIN = "PLUGIN";
    public static final String USER_LANGUAGE = System.getProperty("user.language").toLowerCase();

	SystemUtils() {
	}

	/**
	 * Any exception from getVersion is logged and the default is returned; a null or empty version
	 * also falls back, for example when dpkg exits non-zero and no line is parsed.
	 */
	public static String getVersionOrDefault(String appId, String defaultVersion) {
		try {
			String version = getVersion(appId);
			if (version == null || version.length() == 0) {
				version = defaultVersion;
			}
			return version;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return defaultVersion;
	}

	@SneakyThrows
	public static String getVersion(String appID) {
		// Remains null for an unknown appID or on a platform with no branch below, such as
		// Solaris.
		String version = null;
		if (IS_MAC) {
			String packageID = null;
			if (GEMALTO.equals(appID)) {
				packageID = "com.gemalto.classicclient.pkg";
			} else if (EID.equals(appID)) {
				packageID = "org.latvia-eid.mac";
			} else if (OBERTHUR.equals(appID)) {
				packageID = "com.idemia.awp.pkcs11";
			} else if (CORE.equals(appID)) {
				packageID = "lv.synerix.signanywhere.pkg";
			} else if (PLUGIN.equals(appID)) {
                packageID = "lv.eparaksts.tokensigning.pkg";
            }
			// An unrecognised appID leaves packageID null, so no command is run at all.
			if (packageID != null) {
				List<String> list = new ArrayList<>();
				list.add("pkgutil");
				list.add("--pkg-info");
				list.add(packageID);
				LineNumberReader reader = null;
				try {
					reader = readCommandOutput(list);
					if (reader != null) {
						String line = null;
						// Every line is scanned, so if several lines start with "version: " the
						// last one wins.
						while ((line = reader.readLine()) != null) {
							if (line.startsWith("version: ")) {
								version = line.substring("version: ".length());
							}
						}
					}
				} finally {
					// Runs whether parsing completes or throws, so the process output stream is
					// closed in either case.
					FileUtils.closeQuietly(reader);
				}
			}
		} else if (IS_LINUX) {
			String packageName = null;
			if (GEMALTO.equals(appID)) {
				packageName = "libclassicclient";
			} else if (EID.equals(appID)) {
				packageName = "latvia-eid-middleware";
			} else if (OBERTHUR.equals(appID)) {
				packageName = "awp";
			} else if (CORE.equals(appID)) {
				packageName = "eparakstitajs3";
			} else if (PLUGIN.equals(appID)) {
				packageName = "eparaksts-token-signing";
			}
			if (packageName != null) {
				List<String> list = new ArrayList<>();
				list.add("dpkg");
				list.add("-s");
				list.add(packageName);
				LineNumberReader reader = null;
				try {
					reader = readCommandOutput(list);
					if (reader != null) {
						String line = null;
						while ((line = reader.readLine()) != null) {
							// The prefix match is case-sensitive and is checked before trim, so
							// only lines that begin exactly with "Version: " are used.
							if (line.startsWith("Version: ")) {
								line = line.trim();
								String prefix = "Version: ";
								int pos = line.indexOf("-");
								// The version is cut at the first dash, so "Version: 1.2.3-4"
								// gives "1.2.3"; with no dash, "Version: 2.0" gives "2.0". The
								// search covers the whole line, but the prefix contains no dash.
								version = line.substring(prefix.length(), pos > 0 ? pos : line.length());
							}
						}
					}
				} finally {
					FileUtils.closeQuietly(reader);
				}
			}
		} else if (IS_WINDOWS) {
	        InstalledProduct p = null;
	        if (GEMALTO.equals(appID)) {
	            // Both filters are regular expressions matched with String.matches against
	            // lowercased registry values, so they must cover the whole string, hence the
	            // leading or trailing ".*".
	            p = findWindowsDisplayVersion("classic client.*", ".*gemalto.*");
	        } else if (EID.equals(appID)) {
	            p = findWindowsDisplayVersion("latvia eid.*", null);
	        } else if (OBERTHUR.equals(appID)) {
	            p = findWindowsDisplayVersion("awp.*", ".*oberthur.*|.*idemia.*");
	        } else if (CORE.equals(appID)) {
                p = findWindowsCorePackage();
            } else if (PLUGIN.equals(appID)) {
				p = findWindowsDisplayVersion("eparaksts token sign.*", ".*euso.*");
			}
			if (p != null) {
				version = p.version;
			}
		}
		return version;
	}

	private static InstalledProduct findWindowsDisplayVersion(String productNameFilter, String publisherFilter) {
		return findWindowsUninstallEntry(productNameFilter, publisherFilter, "DisplayVersion");
	}

	private static InstalledProduct findWindowsInstallLocation(String productNameFilter, String publisherFilter) {
		return findWindowsUninstallEntry(productNameFilter, publisherFilter, "InstallLocation");
	}

	/**
	 * Searches with access flag 256 first; the search with 512 runs only when the first finds no
	 * match.
	 */
	private static InstalledProduct findWindowsUninstallEntry(String productNameFilter, String publisherFilter, String valuename) {
		// KEY_WOW64_64KEY first, then KEY_WOW64_32KEY
		InstalledProduct p = searchUninstallRegistry(productNameFilter, publisherFilter, valuename, 256);
		if (p == null) {
			p = searchUninstallRegistry(productNameFilter, publisherFilter, valuename, 512);
		}
		return p;
	}

	private static InstalledProduct searchUninstallRegistry(String productNameFilter, String publisherFilter, String valuename, int flags) {
		List<InstalledProduct> products = new ArrayList<>();
		int parentKey = -2147483646; // HKEY_LOCAL_MACHINE
		// The caller's view flag (256 or 512) is ORed into the read access, and it is also stored
		// in each result so that later writes use the same view.
		int access = 0x20019 | flags; // KEY_READ
        String path = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
		List<String> subKeys = RegistryAccess.listSubKeys(parentKey, path, access);
		// Each subkey under Uninstall is read in full; subkeys with no values, or whose read
		// returns null, are skipped.
		for (String subkey : subKeys) {
			String fullSubkey = path + "\\" + subkey;
			Map<String, String> map = RegistryAccess.readValues(parentKey, fullSubkey, access);
			if (map != null && map.size() != 0) {
				String name = map.get("DisplayName");
				if (name != null && name.toLowerCase().matches(productNameFilter)) {
					// A null publisherFilter accepts any publisher; otherwise an entry without a
					// Publisher value is skipped.
					if (publisherFilter != null) {
                        String publisher = map.get("Publisher");
						if (publisher == null || !publisher.toLowerCase().matches(publisherFilter)) {
							continue;
						}
					}
					LOGGER.debug(map.toString());
					// The field named version holds whichever value was requested, so for an
					// InstallLocation search it holds a directory path, not a version.
					products.add(new InstalledProduct(parentKey, flags, fullSubkey, valuename, map.get(valuename)));
				}
			}
		}
		// Starts from the first match and replaces it whenever
		// AppInstaller.isNewerVersion(current, candidate) returns true, so the entry held after
		// the loop is the one chosen by that comparison across all matches.
		if (products.size() != 0) {
			InstalledProduct installedProduct = products.get(0);
			for (int n = 1; n < products.size(); n++) {
				InstalledProduct candidate = products.get(n);
				if (AppInstaller.isNewerVersion(installedProduct.version, candidate.version)) {
					installedProduct = candidate;
				}
			}
			return installedProduct;
		}
		// Null tells findWindowsUninstallEntry to retry with the other registry view.
		return null;
	}

    public static InstalledProduct findWindowsCorePackage() {
        return findWindowsDisplayVersion("eparakst.*js 3.*", ".*euso.*|.*centrs.*");
    }

    public static void setWindowsCorePackageVersion(String version) {
        if (IS_WINDOWS) {
            InstalledProduct p = findWindowsCorePackage();
            LOGGER.debug("setWindowsCorePackageVersion: " + p);
            // Writes only when an entry was found and isNewerVersion(p.version, version) is true,
            // reusing the hive, key path and value name the entry was read from.
            if (p != null && AppInstaller.isNewerVersion(p.version, version)) {
                // p.flags holds only the view flag, so the write access becomes 2|256 or 2|512.
                int flags = 2 | p.flags; // KEY_SET_VALUE
				RegistryAccess.writeString(p.hive, p.keyPath, p.valueName, version, flags);
            }
        }
    }

	@SneakyThrows
	public static void openFileWithApplication(File file, String appName) {
		try {
			// The canonical path resolves relative parts such as ".." before the path is handed to
			// an external command.
			String filePath = file.getCanonicalPath();
			LOGGER.debug("openFileWithApplication: " + filePath + ", " + appName);
			if (IS_MAC) {
				List<String> list = new ArrayList<>();
				list.add("open");
				if (appName != null) {
					// On macOS, Adobe Reader is opened by bundle identifier with -b, any other
					// name is opened by application name with -a, and a null name opens the file
					// with its default application.
					if (ADOBE_READER.equals(appName)) {
						list.add("-b");
						list.add("com.adobe.Reader");
					} else {
						list.add("-a");
						list.add(appName);
					}
				}
				list.add(filePath);
				startProcess(list);
			} else if (IS_LINUX) {
				List<String> list = new ArrayList<>();
				if (appName != null) {
					if (ADOBE_READER.equals(appName)) {
						list.add(findAdobeReaderLinux().getAbsolutePath());
						list.add(filePath);
					} else {
						// For other application names on Linux the list stays empty, so the check
						// below launches nothing and only this log line records the request.
						LOGGER.debug("openFileWithApplication: open with " + appName + " is not implemented.");
					}
				} else {
					list.add("xdg-open");
					list.add(filePath);
				}
				if (!list.isEmpty()) {
					startProcess(list);
				}
			} else {
				 // All other platforms use Desktop.open, which ignores appName.
				 Desktop.getDesktop().open(file);
			}
		} catch (IOException e) {
		    String msg = e.getMessage();
			// Only IOExceptions whose message contains "error message:", in any case, are wrapped
			// as SignAnywhereException with code 11; all others are rethrown unchanged, which
			// SneakyThrows permits without a throws clause.
			if (msg != null && msg.toLowerCase().contains("error message:")) {
				throw new SignAnywhereException(e.getMessage(), e, 11);
			}
			throw e;
		}
	}

	private static File findAdobeReaderLinux() throws IOException {
		// With -0 the results are separated by NUL characters, -w matches against the whole path
		// and -e lists only files that still exist; stderr is discarded so it cannot fill a pipe
		// and stall the process.
		Process process = new ProcessBuilder("locate", "-0", "-we", "acroread")
			.redirectError(ProcessBuilder.Redirect.DISCARD)
			.start();
		try (var in = process.getInputStream()) {
			// All output is read before waitFor, so locate never blocks on a full stdout pipe
			// while this thread waits for it to exit.
			String output = new String(in.readAllBytes(), Charset.defaultCharset());
			if (process.waitFor() != 0) {
				throw new IOException("Unable to locate Adobe Reader");
			}
			for (String line : output.split("\0")) {
				// For example "/opt/Adobe/Reader9/bin/acroread" passes every test, while a path
				// containing "intellinux" is rejected even if it contains "bin".
				if (line.contains("bin") && !line.contains("intellinux")) {
					File file = new File(line);
					if (file.isAbsolute()
						&& "acroread".equals(file.getName())
						&& file.isFile() && file.canExecute()) {
						return file;
					}
				}
			}
			throw new IOException("Adobe Reader executable was not found");
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting the interruption into an IOException,
			// so callers further up can still see it.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while locating Adobe Reader", e);
		} finally {
			// Runs on every exit path, including the early return of a match, so the locate
			// process is always told to stop.
			process.destroy();
		}
	}

	public static void openUrl(String url) {
		try {
			SystemUtils.openUri(new URI(url));
		} catch (URISyntaxException e) {
			// A malformed URL is only logged; nothing is opened and the caller gets no exception.
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void openUri(URI uri) {
		LOGGER.debug("openLink: " + uri);
		try {
			if (IS_MAC) {
				List<String> list = new ArrayList<>();
				list.add("open");
				list.add(uri.toString());
				startProcess(list);
			} else if(IS_LINUX) {
				List<String> list = new ArrayList<>();
				list.add("xdg-open");
				list.add(uri.toString());
				startProcess(list);
			} else {
				 Desktop.getDesktop().browse(uri);
			}
		} catch (IOException e) {
			// Launch failures are logged and swallowed, so callers cannot tell whether the link
			// opened.
			LOGGER.error(e.getMessage(), e);
		}
	}

	@SneakyThrows
	public static void revealInFileBrowser(File file) {
		List<String> list = new ArrayList<>();
		String filePath = file.getCanonicalPath();
		if (IS_MAC) {
			list.add("open");
			list.add("-R");
			list.add(filePath);
		} else if (IS_WINDOWS) {
			list.add("explorer");
			list.add("/select,");	// with a comma!
			list.add(filePath);
		}
		// On Linux and other platforms no branch fills the list, so the method does nothing.
		if (!list.isEmpty()) {
			LOGGER.debug("revealInFileBrowser: " + list);
			startProcess(list);
		}
	}

	public static void openPinTool() {
		List<String> list = new ArrayList<>();
		try {
			if (IS_MAC) {
				list.add("open");
				list.add("-a");
				list.add("Latvia-eID-PinTool");
				startProcess(list);
			} else if (IS_LINUX) {
				list.add("sh");
				list.add("-c");
				// sh is needed for the command substitution and the pipe: the first located path
				// containing "bin" is run as the command.
				list.add("$(locate -we eidlv-pintool | grep -m 1 -F bin)");
				startProcess(list);
			} else {
				File file = findWindowsPinTool();
				if (file != null && file.exists()) {
					list.add(file.getAbsolutePath());
					startProcess(list);
				} else {
					// Thrown inside the try, so the catch below logs it and wraps it again in
					// another RuntimeException.
					throw new RuntimeException("PinTool not found!");
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static File findWindowsPinTool() {
		String filename = "PinTool.exe";
		// Here p.version holds the InstallLocation directory; if no PinTool.exe exists there, two
		// fixed Program Files paths on the system drive are tried in order.
		InstalledProduct p = findWindowsInstallLocation("latvia eid.*", null);
		if (p != null) {
			File file = new File(p.version, filename);
			LOGGER.debug("findWindowsPinTool: " + file);
			if (file.exists()) {
				return file;
			}
		}
		String systemDrive = getWindowsSystemDrive();
		String[] paths = new String[] {
			systemDrive + "\\Program Files\\Latvia eID Middleware\\" + filename
			, systemDrive + "\\Program Files (x86)\\Latvia eID Middleware\\" + filename
		};
		for (String s : paths) {
			File file = new File(s);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	@SneakyThrows
	public static Process startProcess(List<String> cmd) {
		try {
		    ProcessBuilder pb = new ProcessBuilder(cmd);
			// run in the working directory of the current process
			pb.directory(null);
			return pb.start();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Any failure, checked or not, is logged and rethrown as an IOException, which
			// SneakyThrows lets escape undeclared.
			throw new IOException(e);
		}
	}

	@SneakyThrows
	private static LineNumberReader readCommandOutput(List<String> cmd) {
		LOGGER.debug("getOutput: " + cmd);
		Process process = startProcess(cmd);
		// Waits for the process to exit before reading its output; a non-zero exit returns null,
		// which getVersion treats as no version found.
		int exitCode = process.waitFor();
		if (exitCode == 0) {
			return new LineNumberReader(new InputStreamReader(process.getInputStream()));
		}
		LOGGER.debug("getOutput: Error: exitCode = " + exitCode);
		return null;
	}

	private static String getWindowsSystemDrive() {
		String systemDrive = System.getenv("SystemDrive");
		LOGGER.debug("getWindowsSystemDrive: " + systemDrive);
		if (systemDrive == null || systemDrive.length() == 0) {
			// Falls back to "C:" when the SystemDrive variable is missing or empty.
			systemDrive = "C:";
		}
		return systemDrive;
	}

	public static String getArchitecture() {
		String arch = System.getProperty("os.arch");
		if (IS_WINDOWS) {
			String value = System.getenv("PROCESSOR_ARCHITECTURE");
			String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
			// && binds tighter than ||, so either variable ending in "64" gives "x64"; for example
			// a 32-bit JVM on 64-bit Windows has PROCESSOR_ARCHITECTURE "x86" and
			// PROCESSOR_ARCHITEW6432 "AMD64".
			if (value != null && value.endsWith("64") || wow64 != null && wow64.endsWith("64")) {
				arch = "x64";
			}
		}
		return arch;
	}

	public static String getOsName() {
		String name = System.getProperty("os.name");
		if (IS_WINDOWS) {
			String version = getOsVersion();
			// The name is chosen from the prefix of getOsVersion, so it depends on the registry
			// checks there rather than on os.name.
			if (version.startsWith("10.")) {
				name = "Windows 10";
			} else if (version.startsWith("11.")) {
				name = "Windows 11";
			}
		}
		return name;
	}

	public static String getOsVersion() {
		String version = System.getProperty("os.version");
		if (IS_WINDOWS) {
			int parentKey = -2147483646; // HKEY_LOCAL_MACHINE
			String keyname = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
			// 131097 is the same access mask as 0x20019, the value used in
			// searchUninstallRegistry.
			int flags = 131097; // KEY_READ
			try {
				String value = RegistryAccess.readString(parentKey, keyname, "CurrentBuildNumber", flags);
				// A build number of 22631 yields "11.0" and returns early; 19045 falls through to
				// the ProductName check. A value that does not parse is logged and also falls
				// through.
				if (value != null && Integer.parseInt(value) >= 22000) {
					version = "11.0";
					LOGGER.debug("getOsVersion: buildNumber: " + value);
					return version;
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
			try {
				String productName = RegistryAccess.readString(parentKey, keyname, "ProductName", flags);
				if (productName != null && productName.toLowerCase().contains("windows 10")) {
					version = "10.0";
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return version;
	}

	public static void main(String[] args) {
		// A manual check that logs the EID, GEMALTO and CORE versions detected on the current
		// machine.
		String version = SystemUtils.getVersion(EID);
		LOGGER.info("EID version: '" + version + "'");

		version = SystemUtils.getVersion(GEMALTO);
		LOGGER.info("GEMALTO version: '" + version + "'");

        version = SystemUtils.getVersion(CORE);
        LOGGER.info("SA version: '" + version + "'");
	}

	@SneakyThrows
	public static void sendMail(String subject, String body, List<File> attachments) {
		if (IS_WINDOWS) {
			int code = -1;
			try {
				// Only the first attachment is passed to MAPI; an empty list throws inside this
				// try, so the error is logged, code stays -1 and the WindowsLauncher fallback
				// runs.
				File f = attachments.iterator().next();
				String name = f.getName();
				String path = f.getAbsolutePath();
				code = WindowsMapi32.sendMessage(subject, body, name, path);
				LOGGER.debug("sendMessage: result: " + code);
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
			// Codes 0 and 1 end here; code 2 with no default mail client in the registry raises
			// error 22; every other code, including -1, uses WindowsLauncher.
			if (code == 0 || code == 1) {
				// nothing more to do
			} else if (code == 2 && !hasDefaultMailClient()) {
				throw new SignAnywhereException("not supported", 22);
			} else {
				WindowsLauncher.sendMessage(subject, body, attachments);
			}
		} else if (IS_LINUX) {
			List<String> list = new ArrayList<>();
			list.add("nautilus-sendto");
			if (attachments != null) {
				// Each attachment is copied into the application directory under its own name,
				// replacing any existing file, so two attachments with the same name end up as one
				// file passed twice.
				File temp = AppDirectories.getDirectory(true);
				for (File f : attachments) {
					File trg = new File(temp, f.getName());
					Files.copy(f.toPath(), trg.toPath(), StandardCopyOption.REPLACE_EXISTING);
					list.add(trg.getAbsolutePath());
				}
			}
			LOGGER.debug("sendMessage: " + list);
			startProcess(list);
		} else if (IS_MAC) {
			// Checks only the first attachment, which is the only one passed to the script.
			if (attachments == null || attachments.isEmpty() || attachments.get(0) == null) {
				throw new IOException("An attachment is required");
			}
			List<String> list = new ArrayList<>();
			list.add("/usr/bin/osascript");
			list.add("-ss");
			list.add("-se");
			list.add("-e");
			list.add(
				"on run argv\n"
				+ "\tset attachmentFile to POSIX file (item 1 of argv)\n"
				+ "\ttell application \"Mail\"\n"
				+ "\t\tset theMessage to make new outgoing message\n"
				+ "\t\ttell theMessage to make new attachment with properties {file name:attachmentFile}\n"
				+ "\t\tactivate\n"
				+ "\tend tell\n"
				+ "end run\n");
			// The path follows "--" and reaches the script as item 1 of argv, so it is never
			// spliced into the script text.
			list.add("--");
			list.add(attachments.get(0).getAbsolutePath());
			startProcess(list);
		} else {
			throw new SignAnywhereException("not supported", 22);
		}
	}

	public static boolean hasDefaultMailClient() {
		Map<String, String> map = getMailRegistryInfo();
		// True when either the user or the machine default value under the Mail clients key is
		// non-empty.
		boolean result = !Strings.isEmpty(map.get("UserMailDefault")) || !Strings.isEmpty(map.get("MachineMailDefault"));
		return result;
	}

	public static Map<String, String> getMailRegistryInfo() {
		Map<String, String> map = new HashMap<>();
		// A single try covers all reads, so the first failure skips the remaining ones while
		// keeping the entries already added to the map.
		try {
			int flags = 131097; // KEY_READ
			String path = "SOFTWARE\\Clients\\Mail";
			// -2147483647 = HKEY_CURRENT_USER, -2147483646 = HKEY_LOCAL_MACHINE
			map.put("UserMailDefault", RegistryAccess.readString(-2147483647, path, "", flags));
			map.put("MachineMailDefault", RegistryAccess.readString(-2147483646, path, "", flags));
			List<String> list = RegistryAccess.listSubKeys(-2147483646, path, flags);
			map.put("MachineMailKeys", list != null ? list.toString() : null);
			map.put("ReleaseId", RegistryAccess.readString(-2147483646, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ReleaseId", flags));
			path = "SYSTEM\\CurrentControlSet\\Control\\Nls\\CodePage";
			map.put("OEMCP", RegistryAccess.readString(-2147483646, path, "OEMCP", flags));
			map.put("ACP", RegistryAccess.readString(-2147483646, path, "ACP", flags));
		} catch (Throwable e) {
			LOGGER.warn(e.getMessage(), e);
		}
		return map;
	}

	public static void setEnglishLocale() {
		try {
			// Sets the default Locale and the matching system properties; the properties affect
			// only code that reads them after this call.
			Locale.setDefault(new Locale("en", "US"));
			System.setProperty("user.country", "US");
			System.setProperty("user.language", "en");
			LOGGER.info("setDefaultLocale: " + Locale.getDefault());	
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static void logSystemProperties() {
		try {
			StringWriter w = new StringWriter();
			// Properties.store writes every system property, plus a leading timestamp comment
			// line, into one log entry.
			System.getProperties().store(new PrintWriter(w), null);
			LOGGER.info(w.toString());	
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static Screen getScreenForStage(Stage stage) {
		// A null stage falls back to the primary screen; otherwise the screen is chosen from the
		// stage's top-left corner.
		if (stage == null) {
			return Screen.getPrimary();
		}
		return getScreenForLocation(stage.getX(), stage.getY());
	}

	private static Screen getScreenAtMousePosition() {
		// JavaFX Robot reads the current pointer position, which is then resolved to a screen in
		// the same way as any other point.
		Robot robot = new Robot();
		Point2D point = robot.getMousePosition();
		LOGGER.info("getMousePosition: " + point);
		Screen screen = getScreenForLocation(point.getX(), point.getY());
		return screen;
	}

	public static Screen getScreenForLocation(double x, double y) {
		LOGGER.info("getScreenForLocation: " + x + " " + y);
		// Uses a 1x1 rectangle at the point and returns the first screen that intersects it; a
		// point outside every screen falls back to the primary screen.
		for (Screen screen : Screen.getScreensForRectangle(x, y, 1, 1)) {
			LOGGER.info("getScreenForLocation: " + screen);
			return screen;
		}
		return Screen.getPrimary();
	}

	public static String getWindowsGeoName() {
		String value = null;
		if (IS_WINDOWS) {
			int parentKey = -2147483647; // HKEY_CURRENT_USER
            String path = "Control Panel\\International\\Geo";
			int flags = 131097; // KEY_READ
			// Returns null on other platforms, or whatever RegistryAccess gives when the value is
			// absent.
			value = RegistryAccess.readString(parentKey, path, "Name", flags);
		}
		return value;
	}

	public static String getWindowsUserLanguage() {
		String language = null;
		if (IS_WINDOWS) {
	       int hive = -2147483647; // HKEY_CURRENT_USER
	       String keyPath = "Control Panel\\International\\User Profile";
	       String valueName = "Languages";
	       List<String> list = RegistryAccess.readMultiString(hive, keyPath, valueName);
	       // Returns the first entry of the Languages multi-string; a missing or empty list leaves
	       // the result null.
	       if (list != null && list.size() != 0) {
	    	   language = list.get(0);
	       }
		}
		return language;
	}
}
