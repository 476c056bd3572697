/*
 * Names the preview sizing modes. allValues returns a fresh copy of the constants, and fromName
 * maps an exact constant name, throwing IllegalArgumentException for any other.
 */
package lv.synerix.signanywhere.preview;

public enum PreviewFit {
    
    FIT_NONE,
    FIT_SIZE,
    FIT_WIDTH,
    FULL_SIZE;
    
    public static PreviewFit[] allValues() {
        return values().clone();
    }
    
    public static PreviewFit fromName(String name) {
        return valueOf(PreviewFit.class, name);
    }
    
}
