/*
 * Stand-in for the signing library's zip helper, written for this project from its callers:
 * writes files (and, if asked, folder trees) into a zip stream with names relative to a base folder.
 */
package lv.eparaksts.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipManager {

    private static final ZipManager INSTANCE = new ZipManager();

    private ZipManager() {
    }

    public static ZipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Zips the files into out. Each key is a file or folder; its value tells whether a folder is
     * taken with its whole tree. Entry names are relative to baseDir. The stream is closed only if
     * closeStream is true, otherwise the zip is just finished. A null charset means UTF-8, a null
     * comment none.
     */
    public void zipFiles(File baseDir, LinkedHashMap<File, Boolean> files, OutputStream out, int level,
            boolean closeStream, String comment, Charset charset) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(out, charset != null ? charset : StandardCharsets.UTF_8);
        zos.setLevel(level);
        if (comment != null) {
            zos.setComment(comment);
        }
        for (Map.Entry<File, Boolean> e : files.entrySet()) {
            add(zos, baseDir, e.getKey(), Boolean.TRUE.equals(e.getValue()));
        }
        if (closeStream) {
            zos.close();
        } else {
            zos.finish();
        }
    }

    private void add(ZipOutputStream zos, File baseDir, File file, boolean recursive) throws IOException {
        String name = baseDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (file.isDirectory()) {
            if (!name.isEmpty()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
            }
            File[] children = file.listFiles();
            if (recursive && children != null) {
                for (File child : children) {
                    add(zos, baseDir, child, true);
                }
            }
        } else {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zos.putNextEntry(entry);
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
        }
    }
}
