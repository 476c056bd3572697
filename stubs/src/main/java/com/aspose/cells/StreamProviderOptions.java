// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: one linked resource and the stream a provider gives for it.
package com.aspose.cells;

import java.io.OutputStream;

public class StreamProviderOptions {
    private final String defaultPath;
    private OutputStream stream;

    StreamProviderOptions(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public OutputStream getStream() {
        return stream;
    }

    public void setStream(OutputStream stream) {
        this.stream = stream;
    }
}
