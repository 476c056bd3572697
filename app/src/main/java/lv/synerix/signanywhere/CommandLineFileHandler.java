/*
 * Turns a command-line option and its file arguments into an application action. prepareFiles
 * first flattens the arguments into a list of regular files, and handleArguments then dispatches
 * on the option. The new and batch options create a document from the files, and the sign, signpdf
 * and export options hand them to SignCommands. Any other option, including null, opens the files
 * in the given frame's document controller or, with no frame, as separate files or as one new
 * document. The remaining static predicates classify file lists by count and type.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDocType;
import lv.synerix.signable.SignableDocUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandLineFileHandler {

  private static final Logger LOG = LogManager.getLogger(CommandLineFileHandler.class);

  /**
   * Handles files.
   *
   *
   * @param frame main window
   * @param option file open directive (-new, -batch, -sign, -signpdf, -export)
   * @param params files to specified options.
   */
  public static void handleArguments(AppFrame frame, String option, List<File> params) {
    LOG.debug("handle: " + option + ", " + Arrays.asList(params));

    List<File> files = prepareFiles(option, params);

    if ("-new".equals(option)) {
      SignAnywhere.createDocumentWithFiles(null, null, files);
    } else if ("-batch".equals(option)) {
      SignAnywhere.createDocumentWithFiles(null, SignableDocType.BATCH.name(), files);
    } else if ("-sign".equals(option)) {
      SignCommands.signFiles(files);
    } else if ("-signpdf".equals(option)) {
      SignCommands.signPdfFiles(files);
    } else if ("-export".equals(option)) {
      SignCommands.exportFiles(files);
    } else {
      // With no frame, an all-signable list opens each file on its own; otherwise the files go
      // into one new document. An empty list counts as not signable, so it takes the new-document
      // path.
      if (allSignable(files)) {
        if (frame == null) {
          for (File file : files) {
            SignAnywhere.openFile(null, file);
          }
        } else {
          frame.getContent().getDocumentController().openFiles(files);
        }
      } else {
        if (frame == null) {
          SignAnywhere.createDocumentWithFiles(null, null, files);
        } else {
          frame.getContent().getDocumentController().openFiles(files);
        }
      }
    }
  }

  private static List<File> prepareFiles(String option, List<File> params) {
    // Only the new-document options allow a folder argument to be expanded.
    boolean newDocument = "-new".equals(option) || "-batch".equals(option);

    List<File> files = new ArrayList<>();

    addFiles(files, params, newDocument);
    LOG.debug("prepareFiles: " + files.size());
    return files;
  }

  /**
   * Warning: Recursive method.
   */
  private static void addFiles(List<File> files, List<File> sources, boolean checkFolders) {
    // Paths that are neither files nor directories are dropped. A directory is expanded only when
    // expansion is on and it is the sole source. The recursive call turns expansion off, so only
    // the folder's direct files are kept. Example: -new with [docs] yields the regular files
    // inside docs, while -new with [docs, a.pdf] yields only a.pdf.
    if (sources != null) {
      for (File source : sources) {
        LOG.debug("addFiles: " + source);
        if (source.isFile()) {
          files.add(source);
        } else if (source.isDirectory()) {
          if (checkFolders && sources.size() == 1) {
            File[] children = source.listFiles();
            if (children != null) {
              addFiles(files, Arrays.asList(children), false);
            }
          }
        }
      }
    }
  }

  public static boolean allSignable(List<File> files) {
    for (File file : files) {
      // A file passes if either check accepts it; the signable check is called with fixVersions
      // false.
      if (!(SignableDocUtils.isSignableFile(file, false))
        && !(PdfSignableDocument.isPdfFile(file))) {
        return false;
      }
    }
    // Reached only when every file passed, but an empty list still gives false.
    return !files.isEmpty();
  }

  public static boolean allPdf(List<File> files) {
    for (File file : files) {
      if (!(PdfSignableDocument.isPdfFile(file))) {
        return false;
      }
    }
    return !files.isEmpty();
  }

  public static boolean isSinglePdf(List<File> files) {
    if (files != null && files.size() == 1) {
      return PdfSignableDocument.isPdfFile(files.get(0));
    }
    return false;
  }

  public static boolean isNotEmpty(List<File> params) {
    if ((params != null && params.size() != 0)) {
      return true;
    }
    return false;
  }

  public static boolean hasFiles(List<File> params) {
    if ((params == null || params.size() == 0)) {
      return false;
    }
    return true;
  }

  public static boolean isSingleSignable(List<File> files, boolean fixVersions) {
    if (files != null && files.size() == 1) {
      return SignableDocUtils.isSignableFile(files.get(0), fixVersions);
    }
    return false;
  }

  public static boolean hasMultiple(List<File> files) {
    if (files != null && files.size() > 1) {
      return true;
    }
    return false;
  }
}
