package lv.synerix.signanywhere;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Runs a {@link NestedLoopTask} process in a background thread.
 */
class TaskService extends Service {

    final NestedLoopTask task;

    /**
     * Constructs an instance.
     *
     * @param task the task
     */
    TaskService(final NestedLoopTask task) {
        super();
        this.task = task;
    }

    @Override
    protected Task createTask() {
        // Hands back the wrapped task instead of building one, so each service runs that single
        // task instance.
        return task;
    }
}
