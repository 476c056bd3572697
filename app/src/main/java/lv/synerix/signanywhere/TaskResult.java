package lv.synerix.signanywhere;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of a file task.
 */
class TaskResult {
	/**
	 * Lists start empty; tasks append to them. RemoveFilesTask also records removed keys in added.
	 */
	TaskResult(final DocumentHandler owner) {
		this.owner = owner;
		this.added = new ArrayList<>();
		this.skipped = new ArrayList<>();
		this.errors = new ArrayList<>();
	}

	List<String> added;
	List<String> skipped;
	List<String> errors;
	final DocumentHandler owner;
}
