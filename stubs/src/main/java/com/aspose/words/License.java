// Stand-in for the Aspose.Words for Java library, written for this project from its callers: licence registration, which this stand-in refuses.
package com.aspose.words;

import java.io.InputStream;

public class License {

    /**
     * No licence can be registered with the stand-in, so the licence check stays in force.
     */
    public void setLicense(InputStream stream) {
        throw new IllegalStateException("Aspose.Words stand-in: licences are not accepted");
    }
}
