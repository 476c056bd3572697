/*
 * Accepts files whose name starts with the given prefix, case-sensitively, as cleanupLogFiles
 * needs when listing rotated logs.
 */
package lv.synerix.signanywhere.util;

import java.io.File;
import java.io.FileFilter;

class PrefixFileFilter implements FileFilter {
    final String prefix;

    PrefixFileFilter(String string) {
        prefix = string;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith(prefix);
    }
}
