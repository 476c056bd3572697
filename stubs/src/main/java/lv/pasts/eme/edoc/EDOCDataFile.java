/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * one data file of a container, kept as a temporary copy while the container is open.
 */
package lv.pasts.eme.edoc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EDOCDataFile {

    private final String name;
    private final File temporaryFile;

    EDOCDataFile(String name, File temporaryFile) {
        this.name = name;
        this.temporaryFile = temporaryFile;
    }

    /** The file's unique name inside the container. */
    public String getName() {
        return name;
    }

    /** The name the file is saved under; the same as getName in this format. */
    public String getFileName() {
        return name;
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }

    /** Copies the file into the directory dir, replacing a file of the same name. */
    public File saveTo(File dir) throws EDOCException {
        File target = new File(dir, name);
        try {
            Files.copy(temporaryFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new EDOCException("Cannot save " + name + " to " + dir + ": " + ex.getMessage(), 0, ex);
        }
        return target;
    }
}
