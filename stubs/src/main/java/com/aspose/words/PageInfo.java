// Stand-in for the Aspose.Words for Java library, written for this project from its callers: the size of one laid-out page.
package com.aspose.words;

public class PageInfo {
    private final float widthInPoints;

    PageInfo(float widthInPoints) {
        this.widthInPoints = widthInPoints;
    }

    public float getWidthInPoints() {
        return widthInPoints;
    }
}
