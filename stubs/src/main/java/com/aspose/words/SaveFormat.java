// Stand-in for the Aspose.Words for Java library, written for this project from its callers: the output format codes (only JPEG is used).
package com.aspose.words;

public final class SaveFormat {
    public static final int JPEG = 104;

    private SaveFormat() {
    }
}
