/*
 * Background task that adds a list of files to the owner's document and then reports the outcome.
 * compute skips any file the document already contains and records a localized message for it.
 * Whatever addFile returns is collected as changed, and each file's exception is recorded as an
 * error without stopping the loop. onResult passes the collected result to the owner's
 * showValidationErrors.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

/**
 * The {@link AddFilesTask} adds files to the current container.
 */
class AddFilesTask extends NestedLoopTask<TaskResult> {

	AddFilesTask(final DocumentHandler owner, OverlayProvider op,
			final List files) {
		super(op);
		this.owner = owner;
		this.files = files;
	}

	@Override
	public TaskResult compute() {
		TaskResult result = new TaskResult(owner);
		// The raw list must hold File objects, or the cast in the loop fails.
		for (File file : (List<File>) files) {
			try {
				if (owner.document.containsFile(file)) {
					// file already exists => skip it
					final String msg = MessageFormat.format(LocalizedStrings
							.getString("DocHandler.8"), file.getName());
					result.skipped.add(msg);
					continue;
				}
				result.changed.add(owner.document.addFile(file));
			} catch (Exception e) {
				DocumentHandler.LOG.error(e.getMessage(), e);
				result.errors.add(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void onResult(final TaskResult result) {
		owner.showValidationErrors(result, LocalizedStrings
				.getString("DocHandler.9"), LocalizedStrings
				.getString("DocHandler.10"), true);
	}

	final DocumentHandler owner;
	final List files;
}
