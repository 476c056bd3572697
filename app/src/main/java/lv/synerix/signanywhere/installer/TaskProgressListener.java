/*
 * Forwards each progress message to the task's updateMessage, and through that to the label bound
 * to the task's message.
 */
package lv.synerix.signanywhere.installer;

class TaskProgressListener implements ProgressListener {
    final ApplyUpdateTask task;

    TaskProgressListener(ApplyUpdateTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(String message) {
        task.updateMessage(message);
    }

}
