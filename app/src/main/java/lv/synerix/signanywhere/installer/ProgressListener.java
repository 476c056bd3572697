/*
 * Callback through which ApplyUpdateManager reports each step's localized status text. The manager
 * also accepts null and then only logs.
 */
package lv.synerix.signanywhere.installer;

public interface ProgressListener {
    void onProgress(String message);
}
