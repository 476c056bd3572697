package lv.synerix.signanywhere;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a task and enters a nested event loop until the task completes.
 * Optionally displays a loading overlay during execution.
 *
 * @param <T> the task result type
 */
public abstract class NestedLoopTask<T> extends Task<T> {

    private static final Logger logger = LogManager.getLogger(NestedLoopTask.class);

    private OverlayProvider overlayHost;

    private NestedLoopTask<?> nextTask;
    private NestedLoopTask<?> previousTask;

    private boolean nestedLoopRunning;

    public NestedLoopTask(final OverlayProvider host) {
        overlayHost = host;
    }

    public void setNextTask(final NestedLoopTask<?> next) {
        nextTask = next;
    }

    /**
     * Perform the actual work in a background thread.
     */
    public abstract T compute();

    /** Called on the JavaFX thread if the task completes successfully. */
    public void onResult(final T result) {}

    /** Called on the JavaFX thread if the task is cancelled. */
    public void onCancelled() {}

    /** Called on the JavaFX thread if the task fails. */
    public void onError(final Throwable error) {}

    /**
     * Run the task on a worker thread and enter a nested event loop
     * until the task finishes (blocking but keeps the UI responsive).
     *
     * <p>Must be called on the JavaFX application thread.
     *
     * @return the task result, or {@code null} if cancelled or failed
     */
    public final T executeAndWait() {
        // Both run modes need the FX thread: the overlay is a scene node, and the nested event
        // loop can only be entered from this thread.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("NOT FxApplicationThread");
        }
        setOverlayVisible(true);
        nestedLoopRunning = true;
        startService();

        logger.debug("executeAndWait...");
        // This call blocks, but FX events keep being handled; it returns once finishTask exits the
        // loop keyed on this same task.
        Platform.enterNestedEventLoop(this);
        logger.debug("executeAndWait completed");

        // This is null when the task was cancelled or failed, because only a successful call sets
        // the value.
        return getValue();
    }

    /**
     * Run the task asynchronously on a worker thread.
     * Must be called on the JavaFX application thread.
     */
    public final void executeAsync() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("NOT FxApplicationThread");
        }
        setOverlayVisible(true);
        nestedLoopRunning = false;
        startService();
    }

    private void setOverlayVisible(final boolean visible) {
        if (overlayHost != null) {
            LoadingOverlay overlay = overlayHost.getOverlay();
            if (overlay != null) {
                overlay.setVisible(visible);
            }
        }
    }

    private void startService() {
        // Each start wraps this task in a new service. A JavaFX Task runs only once, so one
        // instance cannot be executed twice.
        new TaskService(this).start();
    }

    @Override
    protected final T call() {
        logger.debug("call...");
        T result = compute();
        logger.debug("call completed");
        return result;
    }

    @Override
    protected final void cancelled() {
        logger.debug("cancelled");
        onCancelled();
        finishTask();
    }

    @Override
    protected final void failed() {
        logger.debug("failed");
        onError(getException());
        finishTask();
    }

    @Override
    protected final void succeeded() {
        logger.debug("succeeded");
        onResult(getValue());

        // The chained task starts only after onResult. It records this task as its predecessor so
        // that its own finish can walk back to the head of the chain.
        if (nextTask != null) {
            nextTask.previousTask = this;
            nextTask.startService();
        } else {
            finishTask();
        }
    }

    protected void finishTask() {
        logger.debug("taskDone called");

        // Only the head of a chain hides the overlay and exits the loop. It showed the overlay and
        // entered the loop, and only it has nestedLoopRunning set when run with executeAndWait.
        if (previousTask != null) {
            previousTask.finishTask();
        } else {
            setOverlayVisible(false);

            // This flag is false after executeAsync, so async runs never try to exit a loop that
            // was never entered.
            if (nestedLoopRunning) {
                logger.debug("taskDone...");
                // The key has to be the object passed to enterNestedEventLoop, which is this head
                // task.
                Platform.exitNestedEventLoop(NestedLoopTask.this, null);
            }
        }
    }
}
