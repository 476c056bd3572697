/*
 * Checks signed XML descriptors on an update server for new versions of the application (CORE) and
 * of a separately installed plugin (PLUGIN), unpacks a downloaded update and starts the process
 * that installs it. getUpdateInfoFromServer or getPluginUpdateInfoFromServer fills an
 * UpdateComponent with current, latest, installer and dependency versions. prepareUpdate turns a
 * downloaded file into an unpacked temp directory. performUpdate then either runs a native
 * installer (an upgrade) or relaunches the new copy with -update, -source and -target (an update).
 * All version decisions go through compareVersion, which compares the first three numeric parts,
 * and the install root is resolved once and cached in a static field shared by all callers.
 */
package lv.synerix.signanywhere.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;
import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.util.DateUtils;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.HttpUtils;
import lv.synerix.signanywhere.util.SystemUtils;
import lv.synerix.signanywhere.util.TarExtractor;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppInstaller {
    private static final String JAR_NAME = "signanywhere.jar";
    /**
     * Cached install root, filled lazily by getCurrentRootDir under the class lock and not reset
     * afterwards.
     */
    private static File currentRootDir = null;
    private static final Logger log = LogManager.getLogger(AppInstaller.class);

    /**
     * Outcome of performUpdate: SUCCESS when an installer ran to its end, NONE otherwise.
     */
    public enum UpdateResult {
        NONE, SUCCESS
    }

    /**
     * Get current root install directory.
     * @return current install dir
     */
    public static File getCurrentRootDir() {
        // The first caller resolves the root under the class monitor and later callers get the
        // cached File; if resolution returns null, the next call tries again.
        synchronized (AppInstaller.class) {
            if (currentRootDir == null) {
                currentRootDir = InstallDirResolver.getInstallDir(JAR_NAME);
                log.debug("getCurrentRootDir: " + currentRootDir);
            }
            return currentRootDir;
        }
    }

    /**
     * Builds the platform token used in descriptor file names, e.g. win64, linux, or macosx_ plus
     * the lowercased OS architecture on ARM Macs. An unrecognised OS yields null, which then
     * appears as the text null inside the descriptor name.
     */
    private static String getPlatformName() {
        if (SystemUtils.isWindows) {
            return SystemUtils.isWindows64 ? "win64" : "win32";
        }
        if (SystemUtils.isMac) {
            return SystemUtils.isMacArm64 ?
                "macosx_" + SystemUtils.getOsArchitecture().toLowerCase() : "macosx";
        }
        if (SystemUtils.isLinux) {
            return SystemUtils.isLinux64 ? "linux64" : "linux";
        }
        return null;
    }

    /**
     * Retrieve local update metadata describing currently installed application.
     *
     * @return update component for the installed application
     */
    public static UpdateComponent getCoreUpdateInfoLocal() {
        String appVer = SignAnywhere.getProductVersion();

        UpdateComponent component = new UpdateComponent("CORE", appVer);

        // The local lifecycle end is the bundle date plus 365 days, truncated to the start of that
        // day, so a bundle built on day N ends at 00:00 of day N+365. It is stored as the install
        // date and replaced by the server's forceAfter value when that descriptor can be read.
        Calendar c = Calendar.getInstance();
        c.setTime(SignAnywhere.getBundleDate());
        final int LIFECYCLE_DAYS = 365;
        c.add(Calendar.DATE, LIFECYCLE_DAYS);
        component.setInstallDate(DateUtils.truncateToDay(c.getTime()));
        log.info("getCoreUpdateInfoLocal: lifecycleEndDate: "
            + component.getInstallDate());

        return component;
    }

    /**
     * Returns UpdateComponent describing application 
     * or <code>null</code> if update is not available.
     * 
     * @return update component, or null
     */
    public static UpdateComponent getUpdateInfoFromServer(boolean includePlugin) {
        // The local component is the fallback result: it is returned, carrying the exception as
        // last error, whenever fetching or parsing the main descriptor fails.
        UpdateComponent component = getCoreUpdateInfoLocal(); //start with local
        
        try {
            String serviceUri = AppPreferences.getUpdateUri();
            // A trailing slash makes URI.resolve append descriptor names under the configured
            // path; without it the last path segment would be replaced.
            if (!serviceUri.endsWith("/")) serviceUri = serviceUri.concat("/");
            final URI updateBaseURI = new URI(serviceUri);

            final String platformName = getPlatformName();
            final String updateBaseName = SignAnywhere.getBundleName();
            
            //Read lifecycle from versionspecific descriptor
            try {
                // The name pattern is <bundle>-update-<platform>-<currentVersion>.xml. Any failure
                // here (missing file, bad signature, missing element or attribute) is only logged,
                // so the local 365-day date stays in effect.
                final String descName = updateBaseName + "-update-" + platformName + "-" + component.getCurrentVersion() + ".xml";
                final Document versionDoc = loadUpdateDescriptor(updateBaseURI.resolve(descName));
                final Element verElem = 
                    (Element)versionDoc.getElementsByTagName("version").item(0);

                component.setInstallDate(DateUtils.parseDate(verElem.getAttribute("forceAfter")));
                log.debug("getUpdateInfoFromServer: forceAfter: " + component.getInstallDate());
            } catch (Exception ex) {
                log.warn(ex.getMessage(), ex);
            }

            // Unlike the version-specific descriptor, a failure to load this one ends the check
            // through the outer catch.
            final String desc =  updateBaseName + "-update-" + platformName + ".xml";
            final Document doc = loadUpdateDescriptor(updateBaseURI.resolve(desc));

            //<update version="..." minversion="..." uri="..." urihash="...">
            final Element updateElem = (Element)doc.getElementsByTagName(
                "update").item(0);
            component.setLatestVersion(updateElem.getAttribute("version"));
            component.setMinVersion(updateElem.getAttribute("minversion"));
            final String uri = updateElem.getAttribute("uri");

            // The uri attribute is resolved against the update base, so a descriptor may give
            // either a relative or an absolute download location.
            final URI updateDownloadURI = updateBaseURI.resolve(uri);
            log.debug("getUpdateInfoFromServer: updateDownloadURI: " + updateDownloadURI);
            component.setDownload(updateDownloadURI.toURL(), updateElem.getAttribute("urihash"));

            // Only the first upgrade element is used; its version becomes the local (installer)
            // version, and a download is attached only when its uri is non-empty.
            final NodeList upgradeNodes = updateElem.getElementsByTagName("upgrade");
            if (upgradeNodes.getLength() > 0) {
                final Element upgradeElem = (Element) upgradeNodes.item(0);
                component.setLocalVersion(upgradeElem.getAttribute("version"));

                final String upgradeUri = upgradeElem.getAttribute("uri");
                if (upgradeUri != null && upgradeUri.length() != 0) {
                    final URI upgradeDownloadURI = updateBaseURI.resolve(upgradeUri);
                    log.debug("getUpdateInfoFromServer: upgradeDownloadURI: " + upgradeDownloadURI);
                    component.setLocal(upgradeDownloadURI.toURL(), upgradeElem.getAttribute("urihash"));
                }
            }

            // Each dependency name and version pair is recorded in the component's status object;
            // a repeated name is passed to putVersion again.
            DependencyInfo depends = component.getStatus();
            final NodeList dependencyNodes = updateElem.getElementsByTagName("dependency");
            for(int i = 0; i < dependencyNodes.getLength(); ++i) {
                final Element dependencyElem = (Element) dependencyNodes.item(i);
                String name = dependencyElem.getAttribute("name");
                String version = dependencyElem.getAttribute("version");

                log.debug("getUpdateInfoFromServer: dependency: " + name + "=" + version);
                depends.putVersion(name, version);
            }

            final NodeList platformNodes = updateElem.getElementsByTagName("platform");
            if (platformNodes.getLength() > 0) {
                final Element platformElem = (Element) platformNodes.item(0);
                final String platformMinVersion = platformElem.getAttribute("minversion");

                // compareVersion(min, current) < 0 means the running OS version is below the
                // minimum, e.g. minimum 10.15 with OS 10.14. Then the component is returned only
                // if it reports an update as required, and the available-update and plugin checks
                // below are skipped.
                if (platformMinVersion != null && platformMinVersion.length() != 0) {
                    String currentPlatformVersion = SystemUtils.getOsVersion();
                    if (compareVersion(platformMinVersion, currentPlatformVersion) < 0) {
                        log.warn("platform is not supported: " + currentPlatformVersion);
                        return component.isUpdateRequired() ? component : null;
                    }
                }
            }

            // Plugin updates are looked up only when the core needs nothing; the result is then
            // the plugin component, or null when the plugin is absent or current.
            if (isUpdateAvailable(component) || component.isUpdateRequired()) {
                return component;
            } else if (!includePlugin) {
                return null;
            } else {
                UpdateComponent p = getPluginUpdateInfoFromServer();
                if (p == null) {
                    return null;
                }
                return p;
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            component.setLastError(ex);
            return component;
        }
    }
    
    @SneakyThrows
    public static UpdateComponent getPluginUpdateInfoFromServer() {
        // An empty or missing installed plugin version means no plugin lookup is made.
        String version = SystemUtils.getProductVersion("PLUGIN");
        log.debug("getPluginUpdateInfoFromServer: currentVersion: " +
            version);
        if (version == null || version.length() == 0) {
            return null;
        }
        
        UpdateComponent pc = new UpdateComponent("PLUGIN", version);
        String serviceUri = AppPreferences.getUpgradeUri();
        if (!serviceUri.endsWith("/")) serviceUri = serviceUri.concat("/");
        final URI updateBaseURI = new URI(serviceUri);
        
        // The descriptor name depends only on the OS family: every system that is neither Windows,
        // Mac nor 64-bit Linux gets the linux32 descriptor.
        String updateDescName = "eparaksts-token-signing-";
        if (SystemUtils.isWindows) {
            updateDescName += "windows";
        } else if (SystemUtils.isMac) {
            updateDescName += "macosx";
        } else if (SystemUtils.isLinux64) {
            updateDescName += "linux64";
        } else {
            updateDescName += "linux32";
        }
        updateDescName += ".xml";
        final Document updateDoc = loadUpdateDescriptor(updateBaseURI.resolve(updateDescName));
        final Element updateElem = (Element)updateDoc.getElementsByTagName("update").item(0);

        String updateVersion = updateElem.getAttribute("version");
        pc.setLatestVersion(updateVersion);

        String updateUri = updateElem.getAttribute("uri");
        final URI updateDownloadURI = updateBaseURI.resolve(updateUri);
        log.debug("getPluginUpdateInfoFromServer: updateDownloadURI: " + updateDownloadURI);
        // The descriptor version serves as both latest and installer version. Only Windows and Mac
        // get a download attached, so on Linux the component carries versions without an installer
        // location.
        pc.setLocalVersion(updateVersion);
        if (SystemUtils.isWindows || SystemUtils.isMac) {
            pc.setLocal(updateDownloadURI.toURL(), updateElem.getAttribute("urihash"));

        }

        // Returned only when checkUpgradeRequired finds the descriptor version newer than the
        // installed plugin version or the version SystemUtils reports for the PLUGIN key.
        if (isUpgradeRequired(pc)) {
            return pc;
        } else {
            return null;
        }
    }
    
    /**
     * Load update descriptor Document from uri.
     * Verify signature, throw on any error.
     * @param uri to get document from
     * @return update descriptor document
     */
    @SneakyThrows
    public static Document loadUpdateDescriptor(URI uri) {
        log.debug("loadUpdateDescriptor: uri: " + uri);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final SSLSocketFactory sf = HttpClient.createTrustedSocketFactory();
        // The whole response body is buffered in memory so it can be both logged and parsed.
        HttpUtils.readUrl(uri.toURL(), bout, sf, 10000, null);
        byte[] xml = bout.toByteArray();
        
        log.debug("loadUpdateDescriptor: " + new String(xml, "UTF-8"));
        
        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        // no DOCTYPE allowed, so no external entities get resolved
        builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document ret = builderFactory.newDocumentBuilder().parse(
            new ByteArrayInputStream(bout.toByteArray()));

        // The signature is checked on the parsed DOM before any caller reads attributes; a failed
        // check throws, which getUpdateInfoFromServer turns into lastError or, for the
        // version-specific descriptor, a logged warning.
        if (!UpdateXmlSigner.verifySignature(ret)) {
             throw new RuntimeException("Invalid signature: " + uri);
        }

        return ret;
    }
    
    /**
     * True when the latest version is newer than the current one or an installer run is called
     * for; a null component never counts as available.
     */
    protected static boolean isUpdateAvailable(UpdateComponent component1) {
        return component1 != null &&
             (isUpdateRequired(component1) || isUpgradeRequired(component1));
    }
    
    /**
     * isNewerVersion(current, latest) is true only when latest is strictly greater in its first
     * three numeric parts.
     */
    protected static boolean isUpdateRequired(UpdateComponent component) {
        //if given version is newer issue update 
        final boolean result = isNewerVersion(component.getCurrentVersion(), component.getLatestVersion());
        log.info("isUpdateRequired: " + result);
        return result;
    }
    
    protected static boolean isUpgradeRequired(UpdateComponent component) {
        final boolean checkUpgradeRequired = checkUpgradeRequired(component);
        log.info("isUpgradeRequired: " + checkUpgradeRequired);
        return checkUpgradeRequired;
    }

    /**
     * Decides whether a native installer should run. It needs a non-empty current version, a
     * latest version not older than the current one and a non-empty installer version; it then
     * answers yes if the installer version is newer than either the current version or the version
     * SystemUtils reports for the component key.
     */
    private static boolean checkUpgradeRequired(UpdateComponent component) {
        final String currentVersion = component.getCurrentVersion();
        if (currentVersion == null || currentVersion.length() == 0) {
            return false;
        }

        final String updateVersion = component.getLatestVersion();
        log.debug("isUpgradeRequired: updateVersion: " + updateVersion);
        int compareVersion = compareVersion(currentVersion, updateVersion);
        if (compareVersion < 0) {
            //version listed in update is older than the current one,
            // no upgrade needed
            return false;
        }

        final String upgradeVersion = component.getLocalVersion();
        log.debug("isUpgradeRequired: upgradeVersion: " + upgradeVersion);
        if (upgradeVersion == null || upgradeVersion.length() == 0) {
            return false;
        }

        if (isNewerVersion(currentVersion, upgradeVersion)) {
            return true;
        }

        final String coreVersion = SystemUtils.getVersionOrDefault(component.getKey(), "");
        log.debug("isUpgradeRequired: coreVersion: " + coreVersion);
        if (isNewerVersion(coreVersion, upgradeVersion)) {
            return true;
        }

        // afterFix holds when the current version is at least 1.5.6, and newRegTime when the
        // installer version is exactly 1.0.0. For CORE with both true and a reported core version
        // below 1.5.6 (an empty one parses as 0.0.0), the installer runs even though its version
        // is not newer.
        boolean afterFix = compareVersion("1.5.6", currentVersion) >= 0;
        boolean newRegTime = compareVersion("1.0.0", upgradeVersion) == 0;
        if ("CORE".equals(component.getKey())) {
            if (afterFix && newRegTime && compareVersion("1.5.6", coreVersion) < 0) {
                //bug after 1.5.6 update
                return true;
            }
        }

        return false;
    }

    public static boolean isNewerVersion(String currentVersion, String newVersion) {
        return compareVersion(currentVersion, newVersion) > 0;
    }

    /**
     * Returns 1 when newVersion is greater, 0 when equal and -1 when older, comparing major, minor
     * and patch in turn after parseVersion; e.g. (1.5.6, 1.6) gives 1 because minor 6 is greater
     * than 5.
     */
    public static int compareVersion(String currentVersion, String newVersion) {
        log.debug("compareVersion: old: " + currentVersion + ", new: " + newVersion);
        int[] currentNumbers = parseVersion(currentVersion);
        int[] newNumbers = parseVersion(newVersion);
        return compareVersionArrays(currentNumbers, newNumbers);
    }

    public static int compareVersionArrays(int[] currentNumbers, int[] newNumbers) {
        // A part missing from either array counts as 0 and parts beyond the third are ignored, so
        // [1,2] and [1,2,0] compare equal.
        int ii = currentNumbers.length >= 1 ? currentNumbers[0] : 0;
        int nn = newNumbers.length >= 1 ? newNumbers[0] : 0;
        if(nn > ii) {
            return 1;
        } else if(nn == ii) {
            ii = currentNumbers.length >= 2 ? currentNumbers[1] : 0;
            nn = newNumbers.length >= 2 ? newNumbers[1] : 0;
            if (nn > ii) {
                return 1;
            } else if (nn == ii) {
                ii = currentNumbers.length >= 3 ? currentNumbers[2] : 0;
                nn = newNumbers.length >= 3 ? newNumbers[2] : 0;
                if (nn > ii) {
                    return 1;
                } else if (nn == ii) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Always returns three ints. Each dot-separated part contributes its leading digits, so
     * 1.5.1-beta gives [1,5,1]; a part without leading digits, such as beta, fails to parse, is
     * logged and stays 0; parts beyond the third are dropped and null is treated as 0.0.0.
     */
    public static int[] parseVersion(String version) {
        final int[] ii = new int[3];

        if (version == null) {
            version = "0.0.0";
        }
        final String strings[] = version.split("\\.");
        final int len = Math.min(strings.length, ii.length);

        for(int i = 0; i < len; ++i) {
            try {
                StringBuffer sb = new StringBuffer();
                for (char c : strings[i].toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    } else {
                        break;
                    }
                }
                ii[i] = Integer.parseInt(sb.toString()); // fix to parse versions like 1.5.1-beta
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return ii;
    }
    
    /**
     * Prepare directory with Update Files ready for installation.
     * @param file
     */
    @SneakyThrows
    public static UpdateComponent prepareUpdate(File file) {
        File updateLocation = null;
        
        try {
            final File tmpFile = AppDirectories.getTempFile(
                false);
            // The working directory sits next to a fresh temp file and is named
            // <bundle>_tmp<millis>, so each attempt gets its own directory.
            final String tmpName = SignAnywhere.getBundleName() + "_tmp" + System.currentTimeMillis();
            updateLocation = new File(tmpFile.getParent(), tmpName);
            log.debug("prepareUpdateLocation: " + updateLocation);
            
            //1. Verify Jar file signature
            //returns update version
            String updateVersion = UpdateExtractor.extractVerifiedJar(file, updateLocation);
            
            //2. Untar
            if (!isNewerVersion(SignAnywhere.getProductVersion(), updateVersion)) {
                // Only a strictly newer version is accepted; an equal or older version from the
                // verified jar aborts, and the catch below deletes what was extracted.
                throw new RuntimeException("Invalid Update version: " + updateVersion);
            } else {
                // payload.tar is read from what extractVerifiedJar wrote into updateLocation and
                // is unpacked into that same directory.
                File tarFile = new File(updateLocation, "payload.tar");
                TarExtractor.untar(tarFile, updateLocation);
            }
            
            //Prepare UpdateComponent
            UpdateComponent component = new UpdateComponent("CORE",
                SignAnywhere.getProductVersion());
            component.setLatestVersion(updateVersion);
            // The download file of the result is the unpacked directory, which launchUpdater later
            // passes as -source.
            component.setDownloadFile(updateLocation);
            
            return component;
        } catch (Exception e) {
            // Any failure removes the partly built directory before rethrowing; @SneakyThrows lets
            // checked exceptions pass without a throws clause.
            log.error(e.getMessage(), e);
            
            // Remove failed update location
            FileUtils.deleteFile(updateLocation);
            
            throw e;
        }
    }

    /**
     * Cleanup update location given in launch arguments.
     * @param args command line arguments
     */
    public static void cleanupUpdateLocation(LaunchArguments args) {
        log.debug("cleanupUpdateLocation...");
        removeTempLocation(args.getTargetFile());
    }
    
    public static void removeTempLocation(File dir) {
        log.debug("removeTempLocation: " + dir);
        
        // Deletion happens only when the directory's parent path starts with the parent of the
        // application temp folder, so a directory outside that area is left alone.
        String tmpPath = AppDirectories.getAppTemp(false, false).getParent();
        if (dir != null && dir.getParent().startsWith(tmpPath)) {
            // double check to remove update location in temporary folder
            FileUtils.deleteFile(dir);        
        }
    }

    /**
     * Perform Update.
     * @param component
     */ 
    public static UpdateResult performUpdate(UpdateComponent component) {
        // An upgrade runs the downloaded installer; otherwise the unpacked update directory is
        // launched. Only a non-CORE installer that ran to its end yields SUCCESS.
        if (isUpgradeRequired(component)) {
            return startUpgrade(component);
        }

        startUpdate(component);
        return UpdateResult.NONE;
    }

    @SneakyThrows
    private static UpdateResult startUpgrade(UpdateComponent component) {
        final File file = component.getLocalFile();
        log.debug("startUpgrade: file: " + file);

        List<String> cmd = getUpgradeExecutableCommand(file);
        log.debug("startUpgrade: exec: " + cmd);

        ProcessBuilder process = new ProcessBuilder(cmd);
        // For CORE the installer is started without waiting and its file is registered in the
        // AppDirectories temp-file list; other components are run to completion before SUCCESS is
        // returned.
        if ("CORE".equals(component.getKey())) {
            AppDirectories.getTempFiles().add(file);
            SignAnywhere.runProcess(process);
            return UpdateResult.NONE;
        } else {
            log.debug("startUpgrade: waitFor...");
            int ret;
            if (SystemUtils.isMac) {
                List<String> sargs = new ArrayList<String>();
                sargs.add("installer");
                sargs.add("-pkg");
                sargs.add(file.getAbsolutePath());
                sargs.add("-target");
                sargs.add("/");
                ret = PrivilegedLauncher.launchPrivileged(SignAnywhere.getTitle(), sargs, file.getParentFile());
            } else {
                ret = process.start().waitFor();
            }
            log.debug("startUpgrade: done: " + ret);

            return UpdateResult.SUCCESS;
        }
    }

    private static void startUpdate(UpdateComponent component) {
        launchUpdater(getCurrentRootDir(), component.getDownloadFile());
    }

    /**
     * The new copy found in the update directory is started with -update, -source (the unpacked
     * directory) and -target (the current install root), leaving the replacement to that process.
     */
    private static void launchUpdater(File currentInstallDir, File tmpDir) {
        List<String> args = new ArrayList<String>();
        args.add("-update");
        args.add(LaunchArguments.formatFileOption("-source", tmpDir));
        args.add(LaunchArguments.formatFileOption("-target", currentInstallDir));
        
        File newInstallDir = getInstallDirFromUpdateLocation(tmpDir);
        List<String> cmd = getExecutableCommand(newInstallDir, args, false);
        log.debug("startUpdate: exec: " + cmd);
        
        ProcessBuilder process = new ProcessBuilder(cmd);
        SignAnywhere.runProcess(process);
    }
    
    /**
     * Returns the first subdirectory listed, or null if there is none; File.listFiles gives no
     * ordering, so with several subdirectories the choice is not fixed.
     */
    public static File getInstallDirFromUpdateLocation(File tmpDir) {
        for(File f: tmpDir.listFiles()) {
            if (f.isDirectory()) {                
                log.debug("getInstallDirFromUpdateLocation: " + f);
                return f;
            }
        }
        
        return null;
    }
    
    /**
     * Builds the command that starts an installed copy with args. direct matters only on Mac: true
     * runs the binary inside Contents/MacOS, false goes through bash and open so the bundle is
     * launched as an application.
     */
    public static List<String> getExecutableCommand(
        File installDir, List<String> args, boolean direct) {
        List<String> execList = new ArrayList<String>();
        boolean appendArgs = true;
        String appname = SignAnywhere.getBundleName();

        if (SystemUtils.isWindows) {
            //<installDir>\<appname>.exe
            String path = new File(installDir, appname + ".exe").getAbsolutePath();
            execList.add(path);
        } else if (SystemUtils.isMac) {
            if (direct) {
                File app = FileUtils.resolvePath(installDir, "Contents", "MacOS", appname);
                execList.add(app.getAbsolutePath());
            } else {
                // Try to launch bundle using NSWorkspace (open application with 'open' command)
                appendArgs = false;

                // The loop polls launchctl once a second until no lv.euso.signanywhere entry is
                // listed, then opens the bundle. Arguments are embedded after --args, each
                // single-quoted, which is why appendArgs is false.
                String cmd = "while [ \"$(launchctl list | grep lv.euso.signanywhere)\" != \"\" ]; do echo waiting; sleep 1; done; /usr/bin/open -a " + shellQuote(installDir.getAbsolutePath());
                if (args != null && !args.isEmpty()) {
                    cmd += " --args";
                    for (String arg : args) {
                        cmd += " " + shellQuote(arg);
                    }
                }
                log.debug("cmd = " + cmd);
                execList.add("bash");
                execList.add("-c");
                execList.add(cmd);

            }
        } else if (SystemUtils.isLinux) {
            File path = new File(new File(installDir, "bin"), appname);
            execList.add(path.getAbsolutePath());
        } else {
            throw new RuntimeException("getExecutableCommand not supported on " + SystemUtils.getOsName());
        }

        // Everywhere except the Mac open path, args are passed as separate list elements, with no
        // shell involved.
        if (args != null && appendArgs) {
            execList.addAll(args);
        }

        return execList;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so bash reads it
     * literally, e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Windows runs .msi files through msiexec /i and other files directly, and Mac hands the file
     * to open; Linux and any other system throw.
     */
    public static List<String> getUpgradeExecutableCommand(File file) {
        List<String> execList = new ArrayList<String>();

        if (SystemUtils.isWindows) {
            if (file.getName().toLowerCase().endsWith(".msi")) {
                execList.add("msiexec.exe");
                execList.add("/i");
                execList.add(file.getAbsolutePath());
            } else {
                execList.add(file.getAbsolutePath());
            }
        } else if (SystemUtils.isMac) {
            execList.add("/usr/bin/open");
            execList.add(file.getAbsolutePath());
        } else {
            throw new RuntimeException("getUpgradeExecutableCommand not supported on " + SystemUtils.getOsName());
        }

        return execList;
    }
    
    /**
     * The install counts as missing when its root is not writable or cannot be resolved at all;
     * any exception is logged and treated as missing.
     */
    public static boolean isInstallMissing() {
        try {
            return isMissingDir(getCurrentRootDir());
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            return true;
        }
    }

    public static boolean isMissingDir(File installDir) {
        // Only write permission is checked, so an existing but read-only directory also counts as
        // missing.
        if (FileUtils.hasWritePermission(installDir)) {
            return false;
        }
        return true;
    }
}
