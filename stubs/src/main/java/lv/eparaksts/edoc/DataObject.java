/*
 * Stand-in for the signing library's container data file, written for this project from its callers:
 * a data file's name inside the container and the local file that holds its bytes.
 */
package lv.eparaksts.edoc;

import java.io.File;

public class DataObject {

    private final String name;
    private final File file;
    private final String mediaType;

    DataObject(String name, File file, String mediaType) {
        this.name = name;
        this.file = file;
        this.mediaType = mediaType;
    }

    /** The path of the data file inside the container. */
    public String getName() {
        return name;
    }

    /** The local file holding the data file's bytes. */
    public File getFile() {
        return file;
    }

    String getMediaType() {
        return mediaType;
    }
}
