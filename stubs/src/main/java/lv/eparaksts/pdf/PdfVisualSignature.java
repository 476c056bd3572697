// Stand-in for the eparaksts PDF signing library, written for this project from its callers: where a visible signature goes: page (1-based, -1 = last), box in points from the top-left corner, optional image.
package lv.eparaksts.pdf;

import java.awt.image.BufferedImage;

public class PdfVisualSignature {

    private final int pageNumber;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private BufferedImage image;

    public PdfVisualSignature(int pageNumber, double x, double y, double width, double height) {
        this.pageNumber = pageNumber;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return "PdfVisualSignature[page=" + pageNumber + ", x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + "]";
    }
}
