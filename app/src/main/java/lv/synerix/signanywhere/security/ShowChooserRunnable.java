package lv.synerix.signanywhere.security;

import java.util.List;

/**
 * Builds and fills the picker, shows it until it closes, then wakes a caller waiting on the
 * chooser's lock.
 */
class ShowChooserRunnable implements Runnable {

    final CertificateChooser dialog;
    final String title;
    final List<CertificateRow> rows;

    ShowChooserRunnable(final CertificateChooser dialog, final String title,
            final List<CertificateRow> rows) {
        this.dialog = dialog;
        this.title = title;
        this.rows = rows;
    }

    @Override
    public void run() {
        try {
            dialog.buildUi(title);
            dialog.populate(rows);
            dialog.showCenteredAndWait();
        } finally {
            synchronized (dialog.lock) {
                dialog.lock.notifyAll();
            }
        }
    }
}
