package lv.synerix.signanywhere.pdf;

/**
 * Rendering mode of the PDF preview: set while the preview serves to place a visual signature.
 */
final class ContainerRenderer {

    static boolean enabled = false;

    private ContainerRenderer() {
    }
}
