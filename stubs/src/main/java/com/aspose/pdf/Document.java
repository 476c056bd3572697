// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: a PDF document, which this stand-in cannot load.
package com.aspose.pdf;

import java.io.InputStream;

/**
 * PDF pages are rendered with PDFBox elsewhere; this stand-in loads nothing, so every
 * constructor fails and callers show their "preview not available" placeholder.
 */
public class Document {

    public Document(String fileName) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in cannot load documents: " + fileName);
    }

    public Document(InputStream input) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in cannot load documents");
    }

    public PageCollection getPages() {
        throw new UnsupportedOperationException("Aspose.PDF stand-in has no pages");
    }

    public void dispose() {
    }
}
