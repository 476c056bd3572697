package lv.synerix.signanywhere;

import java.util.List;

/**
 * The {@link RemoveFilesTask} removes files from the current container.
 */
class RemoveFilesTask extends NestedLoopTask<TaskResult> {

	RemoveFilesTask(final DocumentHandler owner, OverlayProvider op,
			final List files) {
		super(op);
		this.owner = owner;
		this.files = files;
	}

	@Override
	public TaskResult compute() {
		TaskResult result = new TaskResult(owner);
		// The list must hold InspectorItem. Removed keys are recorded in changed; a failing item
		// goes to errors and the rest are still removed.
		for (InspectorItem file : (List<InspectorItem>) files) {
			try {
				owner.document.removeFile(file.key);
				result.changed.add(file.key);
			} catch (Exception e) {
				DocumentHandler.LOG.error(e.getMessage(), e);
				result.errors.add(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void onResult(final TaskResult result) {
		// The container counts as modified only while it still holds files.
		boolean modified = owner.document != null
				&& owner.document.getFileCount() != 0;
		owner
				.showValidationErrors(result, null, LocalizedStrings
						.getString("DocHandler.11"), modified);
	}

	final DocumentHandler owner;
	final List files;
}
