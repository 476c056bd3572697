package lv.synerix.signanywhere.installer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to dynamically resolve application installation directory.
 * Supports scenarios when the application is executed from IDE or JAR file.
 */
public class InstallDirResolver {

	private static final Logger logger = LogManager.getLogger(InstallDirResolver.class);
	
    /**
     * Dynamically attempts to resolve installation directory path.
     * @param resourceName known resource name (file path) in installation (jar file) to use for resolving structure 
     */
	protected static File getInstallDir(String resourceName) {
		
		File installDir = null;
		
		try {

			// First attempt: the location of the code source, such as the jar or the classes
			// folder, which holds the resource name when running from the installed jar.
			URL url = AppInstaller.class.getProtectionDomain().getCodeSource().getLocation();
			logger.debug("getInstallDir: locationURL: " + url);
			
			// Null when the URL does not contain resourceName or the cut-off path is not an
			// existing file; resolveInstallDir then returns null too.
			File installDirHint = resolveResourceFile(resourceName, url.toExternalForm());
			
			installDir = resolveInstallDir(installDirHint);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		if (installDir == null) {
			
			try {

				// Second attempt: the URL of this class file, a jar: URL when loaded from a jar.
				URL url = AppInstaller.class.getResource(AppInstaller.class.getSimpleName() + ".class");
				logger.debug("getInstallDir: resourceURL: " + url);
				
				File installDirHint = resolveResourceFile(resourceName, url.toExternalForm());
				
				installDir = resolveInstallDir(installDirHint);
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		if (installDir == null) {
			
			try {

				// Last attempt: resourceName relative to the working directory, which covers
				// starting from an IDE in the install folder.
				File userDir = new File(System.getProperty("user.dir"));
				logger.debug("getInstallDir: userDir: " + userDir);
				
				File installDirHint = new File(userDir, resourceName);
				
				installDir = resolveInstallDir(installDirHint);
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}		
		
		if (installDir != null) {
			logger.debug("getInstallDir: " + installDir);
		} else {
			// Callers get a directory or an exception, never null.
			throw new RuntimeException("Failed to resolve installation directory!");
		}		
		
		return installDir;
	}
	
	/**
	 *  Resolve installation directory relative current jar/launcher file. 
	 */
	protected static File resolveInstallDir(File installDirHint) {
		
		logger.debug("getRelativeRootDir: " + installDirHint);
		
		// Returns null for a missing hint so getInstallDir moves on to its next strategy.
		if (installDirHint == null || !installDirHint.exists()) {
			return null;
		}
		
		File installDir;
		
		if (SystemUtils.isMac) {
			
			// Three levels up from the resource file, e.g. /a/b/c/signanywhere.jar gives /a.
			installDir = getAncestor(installDirHint, 3);
			                         
			logger.debug("resolveInstallDir: jarParent: " + installDir);
			
		} else if (SystemUtils.isLinux) {
		
			installDir = getAncestor(installDirHint, 3);
			
			logger.debug("resolveInstallDir: jarParent: " + installDir);
			
		} else {
			
			// get C:\Program Files (x86)\SignAnywhere\app\signanywhere.jar
			// return C:\Program Files (x86)\SignAnywhere
			
		    installDir = getAncestor(installDirHint, 2); // installDir.getParentFile().getParentFile()
			                     
			logger.debug("resolveInstallDir: jarParent: " + installDir);
		}
		
		return installDir;
	}

	/**
	 * Get {@code generation}-level ancestor. 
	 * Parameter {@code generation} has a direct lexical meaning (parent=1, grandparent=2, great-grandparent=3, etc) 
	 */
	private static File getAncestor(File file, int generation) {
		// Generation 1 returns the parent; e.g. /a/b/c/d.jar with 3 gives /a. Returns null when
		// the path runs out of parents first.
		File parent = file.getParentFile();
		for (int i = 0; i < generation-1 && parent != null; i++) {
			parent = parent.getParentFile();
		}
		return parent;
	}

	/**
	 * resolve resource file from URL of the source resource.
	 * Source URL string can be:
	 * <li>Jar file resource: jar:file:/C:/Program%20Files%20(x86)/SignAnywhere/app/signanywhere.jar!/lv/synerix/signanywhere/I/B.class
	 * <li>File URL: file:/C:/Program%20Files%20(x86)/SignAnywhere/app/signanywhere.jar
	 * <li>Plain file path: C:/Program Files (x86)/SignAnywhere/app/signanywhere.jar
	 */
	private static File resolveResourceFile(String resourceFile, String resourceURL) {
		
		try {
			// Only the first occurrence is used; if the name also appears earlier in the URL, the
			// cut is made there and the isFile check below rejects it.
			int idx = resourceURL.indexOf(resourceFile);
			if (idx == -1) {
				logger.debug("resolveResourceFile: resourceName not found: " + resourceURL);
				return null;
			}
			
			// Keeps everything up to and including the resource name, e.g.
			// "jar:file:/C:/.../app/signanywhere.jar!/lv/..." becomes
			// "jar:file:/C:/.../app/signanywhere.jar".
			String filePath = resourceURL.substring(0, idx+resourceFile.length());
			logger.debug("resolveResourceFile: filePath: " + filePath);
			
			File resourceFileObj = null;
			if (filePath.startsWith("file:")) {
				// Going through URI decodes escapes such as %20 into the real path.
				resourceFileObj = new File(new URL(filePath).toURI());
			} else if (filePath.startsWith("jar:file:")) {
				// Strips "jar:" to leave a plain file: URL; "jar:file:" never matches the "file:"
				// check above.
				String urlExtract = filePath.substring("jar:".length());
				resourceFileObj = new File(new URL(urlExtract).toURI());
			} else {
				resourceFileObj = new File(filePath);
			}

			logger.debug("resolveResourceFile: resourceFile: " + resourceFileObj + ", exists: " + resourceFileObj.isFile());
			
			if (!resourceFileObj.isFile()) {
				return null;
			}
			
			return resourceFileObj;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * prepare various invocation cases of resource within Jar and Java class file from resources
	 */
	protected static void runSelfTest() {
	
		try {
			
			String resourceName = "signanywhere.jar"; 
			
			List<String> resourceUrls = new ArrayList<String>();
			
			// Jar resource
			resourceUrls.add("jar:file:/C:/Program%20Files%20(x86)/SignAnywhere/app/signanywhere.jar!/lv/synerix/signanywhere/I/B.class");

			// Extracted Jar resource
			resourceUrls.add("file:/C:/Program%20Files%20(x86)/SignAnywhere/app/signanywhere.jar");
			resourceUrls.add("C:/Program Files (x86)/SignAnywhere/app/signanywhere.jar");
		
			// Results are only logged, nothing is asserted.
			for (String url : resourceUrls) {
				logger.debug("TEST: " + url);
				resolveResourceFile(resourceName, url);
			}
		
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
