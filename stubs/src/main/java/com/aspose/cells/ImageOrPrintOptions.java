// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: image type, quality and resolution of rendered sheet pages.
package com.aspose.cells;

public class ImageOrPrintOptions {
    /** The only image type the stand-in writes. */
    static final int JPEG = 5;

    int imageType;
    boolean outputBlankPageWhenNothingToPrint;
    int quality = 100;
    int verticalResolution = 96;
    int horizontalResolution = 96;

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public void setOutputBlankPageWhenNothingToPrint(boolean outputBlankPage) {
        this.outputBlankPageWhenNothingToPrint = outputBlankPage;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setVerticalResolution(int dpi) {
        this.verticalResolution = dpi;
    }

    public void setHorizontalResolution(int dpi) {
        this.horizontalResolution = dpi;
    }
}
