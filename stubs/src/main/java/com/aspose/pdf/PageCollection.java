// Stand-in for the Aspose.PDF for Java library, written for this project from its callers: the pages of a document (never created, as no document loads).
package com.aspose.pdf;

public class PageCollection {

    PageCollection() {
    }

    public int size() {
        throw new UnsupportedOperationException("Aspose.PDF stand-in has no pages");
    }

    public Page get_Item(int index) {
        throw new UnsupportedOperationException("Aspose.PDF stand-in has no pages");
    }
}
