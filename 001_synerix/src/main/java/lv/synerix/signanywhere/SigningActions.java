package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SigningActions {

  static final Logger LOG = LogManager.getLogger(SigningActions.class);

  /**
   * A single signable file is opened directly. Otherwise a new container is created and all files
   * are added. A null or empty list does nothing.
   */
  public static void signDocuments(DocumentHandler document, boolean isXades) {
    SignableDoc sign = document.getDocument();
    List<File> files = sign.getFiles();

    // isXades is passed through as the second argument of isSingleSignable.
    if (CommandLineFileHandler.isSingleSignable(files, isXades)) {
      NestedLoopTask<Void> openTask = document.newFileTask(files.get(0), isXades, true);
      // Every chain ends with the close task, which clears the SignableDoc after the files are
      // processed.
      openTask.setNextTask(createCloseTask(sign));
      openTask.executeAndWait();
    } else
    if (CommandLineFileHandler.isNotEmpty(files)) {
      NestedLoopTask<Void> openTask = document.newOpenTask("2.0", isXades);
      NestedLoopTask<?> filesTask = document.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(sign));
      openTask.executeAndWait();
    }
  }
  /**
   * Opens the file if it is a single PDF file.
   */
  public static void signPdfFile(DocumentHandler document) {
    SignableDoc sign = document.getDocument();
    List<File> files = sign.getFiles();
    if (CommandLineFileHandler.isSinglePdf(files)) {
      NestedLoopTask<Void> openTask = document.newOpenFileTask(files.get(0), false);
      openTask.setNextTask(createCloseTask(sign));
      openTask.executeAndWait();
    }
  }

  public static void batchSign(DocumentHandler document) {
    SignableDoc sign = document.getDocument();
    List<File> files = sign.getFiles();

    // Only lists of two or more files are batched; one file or none does nothing.
    if (CommandLineFileHandler.hasMultiple(files)) {
      NestedLoopTask<Void> openTask = document.createOpenTask(SignableDocType.BATCH.name());
      NestedLoopTask<?> filesTask = document.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(sign));
      openTask.executeAndWait();
    }
  }

  public static void signFiles(DocumentHandler document) {
    SignableDoc sign = document.getDocument();
    List<File> files = sign.getFiles();

    // Unlike the other entry points, an empty list still runs the chain; only null skips it.
    if (files != null) {
      NestedLoopTask<Void> openTask = document.createOpenTask(null);
      NestedLoopTask<?> filesTask = document.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(sign));
      openTask.executeAndWait();
    }
  }

  private static NestedLoopTask<Void> createCloseTask(SignableDoc sign) {
    // Created with a null overlay.
    return new ClearDocumentTask(null, sign);
  }
}
