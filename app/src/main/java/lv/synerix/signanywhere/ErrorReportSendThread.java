/*
 * Runs on a separate thread: it asks the dialog to dismiss, then sends its report off the caller's
 * thread.
 */
package lv.synerix.signanywhere;

class ErrorReportSendThread extends Thread {

  final ErrorReportDialog dialog;

  ErrorReportSendThread(ErrorReportDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.dismissLater();
    dialog.report.send();
  }
};
