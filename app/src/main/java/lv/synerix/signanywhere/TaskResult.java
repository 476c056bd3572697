package lv.synerix.signanywhere;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of a file task.
 */
class TaskResult {
	/**
	 * Lists start empty; tasks append to them: the keys of the files added or removed go to changed.
	 */
	TaskResult(final DocumentHandler owner) {
		this.owner = owner;
		this.changed = new ArrayList<>();
		this.skipped = new ArrayList<>();
		this.errors = new ArrayList<>();
	}

	List<String> changed;
	List<String> skipped;
	List<String> errors;
	final DocumentHandler owner;
}
