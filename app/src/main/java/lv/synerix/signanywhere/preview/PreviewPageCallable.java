/*
 * Produces one page preview for a PreviewPageTask: the renderer's media when it is playable,
 * otherwise that page's image at the owner's current view size.
 */
package lv.synerix.signanywhere.preview;

import java.util.concurrent.Callable;

class PreviewPageCallable implements Callable<Object> {
    final PreviewPageTask task;

    PreviewPageCallable(PreviewPageTask task) {
        super();
        this.task = task;
    }

    @Override
    public Object call() {
        if (task.owner.pageRenderer.isPlayable()) {
            return task.owner.pageRenderer.getMedia();
        } else {
            return task.owner.pageRenderer.getImage(task.pageIndex, task.owner.viewWidth, task.owner.viewHeight);
        }
    }
}
