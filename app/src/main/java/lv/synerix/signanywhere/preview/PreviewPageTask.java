/*
 * JavaFX task that renders one page through the owning PreviewService's renderer and passes the
 * result to the service's panel. Rendering runs as a PreviewPageCallable on a fresh single-thread
 * executor, so call() waits at most 10 seconds. Any failure or timeout is logged and yields null.
 * succeeded() runs on the FX application thread and hands the value to showContent.
 */
package lv.synerix.signanywhere.preview;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

class PreviewPageTask extends Task<Object> {
    int pageIndex;
    final PreviewService owner;

    public PreviewPageTask(PreviewService owner, int pageIndex) {
        super();
        this.owner = owner;
        this.pageIndex = pageIndex;
    }

    @Override
    protected Object call() {
        PreviewService.log.debug("PreviewPageTask: call: " + pageIndex);
        if (owner.pageRenderer != null) {
            PreviewPageCallable callable = new PreviewPageCallable(this);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                Future<Object> future = executor.submit(callable);
                return future.get(10L, TimeUnit.SECONDS);
            } catch (Throwable e) {
                PreviewService.log.warn(e.getMessage(), e);
                // Interrupts a render still running after a timeout or failure; the later shutdown
                // in finally then has no effect.
                executor.shutdownNow();
            } finally {
                executor.shutdown();
            }
        }
        // Also returned when no renderer is set, so the panel receives null content.
        return null;
    }

    @Override
    protected void done() {
        PreviewService.log.debug("PreviewPageTask: done: " + pageIndex);
    };

    @Override
    protected void succeeded() {
        super.succeeded();
        PreviewService.log.debug("PreviewPageTask: suceeded: " + pageIndex);
        owner.callback.showContent(getValue());
    };
}
