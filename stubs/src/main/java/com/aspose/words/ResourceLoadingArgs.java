// Stand-in for the Aspose.Words for Java library, written for this project from its callers: the external resource a document refers to.
package com.aspose.words;

public class ResourceLoadingArgs {
    private final String originalUri;

    ResourceLoadingArgs(String originalUri) {
        this.originalUri = originalUri;
    }

    public String getOriginalUri() {
        return originalUri;
    }
}
