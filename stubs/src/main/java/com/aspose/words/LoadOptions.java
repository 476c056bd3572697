// Stand-in for the Aspose.Words for Java library, written for this project from its callers: how a document is loaded (text encoding, resource callback).
package com.aspose.words;

import java.nio.charset.Charset;

public class LoadOptions {
    Charset encoding;
    /**
     * Kept for the caller; the stand-in reads only the document's own text and never loads an
     * external resource, so it has nothing to ask this callback about.
     */
    IResourceLoadingCallback resourceLoadingCallback;

    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    public void setResourceLoadingCallback(IResourceLoadingCallback callback) {
        this.resourceLoadingCallback = callback;
    }
}
