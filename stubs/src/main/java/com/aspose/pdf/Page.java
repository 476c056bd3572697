// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: one page of a document (never created, as no document loads).
package com.aspose.pdf;

public class Page {

    Page() {
    }

    public Rectangle getPageRect(boolean considerRotation) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in has no pages");
    }
}
