/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * what EDOC.addSignature needs to sign: the key accessor, the callback and the extra
 * time-stamp request headers.
 */
package lv.pasts.eme.edoc;

import java.util.Map;

import lv.pasts.eme.security.KeyAccessor;

public class EDOCSignatureContext {

    final KeyAccessor keyAccessor;
    final EDOCSignatureCallback callback;
    Map<String, String> timeStampRequestProperties;

    public EDOCSignatureContext(KeyAccessor keyAccessor, EDOCSignatureCallback callback) {
        this.keyAccessor = keyAccessor;
        this.callback = callback;
    }

    /** Extra HTTP headers for the time-stamp request, or null for none. */
    public void setTimeStampRequestProperties(Map<String, String> timeStampRequestProperties) {
        this.timeStampRequestProperties = timeStampRequestProperties;
    }
}
