// Stand-in for the eparaksts PDF signing library, written for this project from its callers: one page: its 1-based number, visible size in points and the boxes of the signatures already on it.
package lv.eparaksts.pdf;

import java.util.Collections;
import java.util.List;

public class PdfPageProperties {

    private final int pageNumber;
    private final double width;
    private final double height;
    private final List<PdfVisualSignature> visualSignatures;

    PdfPageProperties(int pageNumber, double width, double height, List<PdfVisualSignature> visualSignatures) {
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.visualSignatures = Collections.unmodifiableList(visualSignatures);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public List<PdfVisualSignature> getVisualSignatures() {
        return visualSignatures;
    }
}
