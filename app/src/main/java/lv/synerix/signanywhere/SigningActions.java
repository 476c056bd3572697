/*
 * Static helpers that reprocess the files of a DocumentHandler's current document by chaining
 * NestedLoopTasks. Each chain has an open step, an optional step that adds the files, and a final
 * ClearDocumentTask for the original document, and runs with executeAndWait. Each helper reads the
 * file list before building its chain and does nothing when its condition on that list fails.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SigningActions {

  static final Logger LOG = LogManager.getLogger(SigningActions.class);

  public static void signDocuments(DocumentHandler handler, boolean asice) {
    SignableDoc doc = handler.getDocument();
    List<File> files = doc.getFiles();

    // asice is passed through as the second argument of isSingleSignable.
    if (CommandLineFileHandler.isSingleSignable(files, asice)) {
      // A single signable file is reopened directly, with asice passed again to the file task.
      NestedLoopTask<Void> openTask = handler.newFileTask(files.get(0), asice, true);
      openTask.setNextTask(createCloseTask(doc));
      openTask.executeAndWait();
    } else
    if (CommandLineFileHandler.isNotEmpty(files)) {
      // Otherwise a document is opened with the fixed "2.0" argument, and all files are then added
      // through a files task.
      NestedLoopTask<Void> openTask = handler.newOpenTask("2.0", asice);
      NestedLoopTask<?> filesTask = handler.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(doc));
      openTask.executeAndWait();
    }
  }
  /**
   * Opens the file if it is a single PDF file.
   */
  public static void signPdfFile(DocumentHandler handler) {
    SignableDoc doc = handler.getDocument();
    List<File> files = doc.getFiles();
    if (CommandLineFileHandler.isSinglePdf(files)) {
      NestedLoopTask<Void> openTask = handler.newOpenFileTask(files.get(0), false);
      openTask.setNextTask(createCloseTask(doc));
      openTask.executeAndWait();
    }
  }

  public static void batchSign(DocumentHandler handler) {
    SignableDoc doc = handler.getDocument();
    List<File> files = doc.getFiles();

    // Batch signing needs at least two files; with one file or none, nothing happens.
    if (CommandLineFileHandler.hasMultiple(files)) {
      NestedLoopTask<Void> openTask = handler.createOpenTask(SignableDocType.BATCH.name());
      NestedLoopTask<?> filesTask = handler.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(doc));
      openTask.executeAndWait();
    }
  }

  public static void returnToStartPage(DocumentHandler handler) {
    SignableDoc doc = handler.getDocument();
    List<File> files = doc.getFiles();

    // Runs for any non-null list, even an empty one, opening with a null type and re-adding the
    // files.
    if (files != null) {
      NestedLoopTask<Void> openTask = handler.createOpenTask(null);
      NestedLoopTask<?> filesTask = handler.newFilesTask(files);
      openTask.setNextTask(filesTask);
      filesTask.setNextTask(createCloseTask(doc));
      openTask.executeAndWait();
    }
  }

  /**
   * Ends each chain by clearing the document captured before the chain ran; no overlay is passed.
   */
  private static NestedLoopTask<Void> createCloseTask(SignableDoc doc) {
    return new ClearDocumentTask(null, doc);
  }
}
