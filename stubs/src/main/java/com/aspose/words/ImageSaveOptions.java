// Stand-in for the Aspose.Words for Java library, written for this project from its callers: which page is saved as an image, at what size and quality.
package com.aspose.words;

public class ImageSaveOptions {
    final int saveFormat;
    int jpegQuality = 95;
    float resolution = 96;
    int pageIndex = 0;
    float scale = 1;

    public ImageSaveOptions(int saveFormat) {
        this.saveFormat = saveFormat;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void setResolution(float resolution) {
        this.resolution = resolution;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
