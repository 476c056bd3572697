// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: licence registration, which this stand-in refuses.
package com.aspose.cells;

import java.io.InputStream;

public class License {

    /**
     * No licence can be registered with the stand-in, so the licence check stays in force.
     */
    public void setLicense(InputStream stream) {
        throw new IllegalStateException("Aspose.Cells stand-in: licences are not accepted");
    }
}
