package lv.synerix.signanywhere.preview;

import java.io.File;

import javafx.concurrent.Task;

/**
 * Loads a file into a new provider and renders its first requested page. The provider becomes the
 * service's page renderer, and both files count as recent from then on.
 */
class PreviewFileTask extends Task<Object> {
    final PreviewService owner;
    final File file;
    final String fileName;
    final File fileCache;
    final int pageIndex;

    PreviewFileTask(PreviewService owner, File file, String fileName, File fileCache, int pageIndex) {
        this.owner = owner;
        this.file = file;
        this.fileName = fileName;
        this.fileCache = fileCache;
        this.pageIndex = pageIndex;
    }

    @Override
    protected Object call() {
        PreviewService.log.debug("PreviewFileTask: call: " + fileName);
        PreviewProvider provider = PreviewProvider.create(file, fileName);
        synchronized (owner) {
            // A task cancelled while loading must not replace the renderer of a newer preview.
            if (isCancelled()) {
                provider.close();
                return null;
            }
            owner.pageRenderer = provider;
            owner.rememberFiles(file, fileCache);
            owner.currentPage = pageIndex;
        }
        if (provider.isPlayable()) {
            return provider.getMedia();
        }
        return provider.getImage(pageIndex, owner.viewWidth, owner.viewHeight);
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        PreviewService.log.debug("PreviewFileTask: succeeded: " + fileName);
        owner.callback.showContent(getValue());
    }

    @Override
    protected void failed() {
        super.failed();
        PreviewService.log.warn("PreviewFileTask: failed: " + fileName);
        // A file that cannot be previewed shows the placeholder.
        owner.callback.showContent(null);
    }
}
