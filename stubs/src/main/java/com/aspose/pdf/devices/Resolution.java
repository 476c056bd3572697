// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: a rendering resolution in dpi.
package com.aspose.pdf.devices;

public class Resolution {

    public Resolution(int dpi) {
    }
}
