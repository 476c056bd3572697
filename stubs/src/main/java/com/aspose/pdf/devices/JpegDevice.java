// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: renders a page to JPEG, which this stand-in cannot do.
package com.aspose.pdf.devices;

import com.aspose.pdf.Page;

import java.io.OutputStream;

public class JpegDevice {

    public JpegDevice(Resolution resolution, int quality) {
    }

    public void process(Page page, OutputStream output) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in cannot render pages");
    }
}
