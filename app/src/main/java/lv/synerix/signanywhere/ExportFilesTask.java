/*
 * Background task that writes the chosen document items, identified by their keys, to one
 * destination and then reports. compute exports each item and logs and collects its error, so one
 * failure does not stop the rest. onResult shows any errors, then shows a confirmation dialog only
 * when something was exported without error.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.List;

import lv.synerix.signanywhere.dialog.MessageDialog;

/**
 * The {@link ExportFilesTask} exports files of the current container to the
 * selected destination.
 */
class ExportFilesTask extends NestedLoopTask<TaskResult> {

	ExportFilesTask(final DocumentHandler owner, OverlayProvider op,
			final List files, final File destination) {
		super(op);
		this.owner = owner;
		this.files = files;
		this.destination = destination;
	}

	@Override
	public TaskResult compute() {
		TaskResult result = new TaskResult(owner);
		// The raw list must hold InspectorItem objects, since each item's key selects the file to
		// export.
		for (InspectorItem file : (List<InspectorItem>) files) {
			try {
				owner.document.exportFile(file.key, destination);
			} catch (Exception e) {
				DocumentHandler.LOG.error(e.getMessage(), e);
				result.errors.add(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void onResult(TaskResult result) {
		owner.showValidationErrors(result, null, LocalizedStrings
				.getString("DocHandler.12"), false);
		// An empty selection gets no confirmation, and a single failed item suppresses the
		// confirmation for the whole batch.
		if (!files.isEmpty() && result.errors.isEmpty()) {
			MessageDialog.showDetailedMessage(owner.controller.getStage(),
					LocalizedStrings.getString("EDOCContainer.91"),
					LocalizedStrings.getString("EDOCContainer.90"), null, 1, 1);
		}
	}

	final DocumentHandler owner;
	final List files;
	final File destination;
}
