/*
 * Checked exception for installer errors, built from a message and optionally a cause.
 */
package lv.synerix.signanywhere.installer;

public class AppInstallerException extends Exception {
    
    public AppInstallerException(String string) {
        super(string);
    }

    public AppInstallerException(String string, Throwable throwable) {
        super(string, throwable);
    }
}
