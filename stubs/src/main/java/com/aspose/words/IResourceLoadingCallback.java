// Stand-in for the Aspose.Words for Java library, written for this project from its callers: asked before an external resource of a document is loaded.
package com.aspose.words;

public interface IResourceLoadingCallback {

    int resourceLoading(ResourceLoadingArgs args);
}
