package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

/**
 * Pairs an action type with its files. The list is stored as given, not copied. The document
 * type stays null until setDocType is called.
 */
public final class FileAction {

    public enum FileActionType {
        NEW, OPEN, VERIFY_DOCUMENTS;
    }

    private final FileActionType type;
    private final List<File> files;
    private String docType = null;

    public FileAction(FileActionType fileActionType, List<File> actionFiles) {
        type = fileActionType;
        files = actionFiles;
    }

    public FileActionType getType() {
        return type;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

}
