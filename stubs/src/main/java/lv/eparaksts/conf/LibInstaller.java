/*
 * Stand-in for the signing library's native library installer, written for this project from its callers:
 * nothing native is shipped here (PKCS#11 goes through the JDK, SHA-1 through java.security), so nothing is deployed.
 */
package lv.eparaksts.conf;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LibInstaller {

    private static final Logger log = LogManager.getLogger(LibInstaller.class);

    private LibInstaller() {
    }

    /** Returns true: no native PKCS#11 wrapper is needed, so start-up can go on. */
    public static boolean deployPKCS11(File dir, boolean force) {
        log.debug("deployPKCS11: no native library to deploy from " + dir);
        return true;
    }

    public static void deployPKCS11() {
        log.debug("deployPKCS11: no native library to deploy");
    }

    /** Returns true: SHA1DC here is plain Java, so start-up can go on. */
    public static boolean deploySHA1DC(File dir, boolean force) {
        log.debug("deploySHA1DC: no native library to deploy from " + dir);
        return true;
    }

    public static void deploySHA1DC() {
        log.debug("deploySHA1DC: no native library to deploy");
    }
}
