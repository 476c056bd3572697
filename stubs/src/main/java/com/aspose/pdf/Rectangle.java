// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: a page rectangle in points.
package com.aspose.pdf;

public class Rectangle {
    private final double width;
    private final double height;

    Rectangle(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
