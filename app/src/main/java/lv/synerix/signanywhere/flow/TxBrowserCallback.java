/*
 * Browser callback with an extra handleUrl hook, which TxBrowserDialog first calls with an empty
 * string.
 */
package lv.synerix.signanywhere.flow;

import lv.synerix.signanywhere.BrowserCallback;

public interface TxBrowserCallback extends BrowserCallback {
    void handleUrl(String url);
}
