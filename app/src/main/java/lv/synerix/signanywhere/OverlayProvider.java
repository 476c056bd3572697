package lv.synerix.signanywhere;

/**
 * Provides access to the {@link LoadingOverlay} for a view.
 */
public interface OverlayProvider {

    /** Returns the loading overlay, or null if none. */
    LoadingOverlay getOverlay();
}
