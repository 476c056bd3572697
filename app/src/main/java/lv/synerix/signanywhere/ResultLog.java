/*
 * Collects result files under their file names in insertion order, along with at most one error
 * per file name, so a batch outcome can be reported. Getters return new lists or maps.
 */
package lv.synerix.signanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultLog {
	/**
	 * Putting a name again replaces its file but keeps the name's original position in the order.
	 */
	private Map<String, File> files = new LinkedHashMap<>();
	private Map<String, Throwable> errors = new HashMap<>();

	public void putFile(String filename, File source) {
		files.put(filename, source);
	}

	public List<String> getFileNames() {
		return new ArrayList<>(files.keySet());
	}

	public List<File> getFiles() {
		return new ArrayList<>(files.values());
	}

	public void putError(String fileName, Throwable throwable) {
		// Only the first error for a file name is kept; later ones are ignored.
		if (!errors.containsKey(fileName)) {
			errors.put(fileName, throwable);
		}
	}

	public Map<String, String> getErrorMessages() {
		// Messages are built with ErrorReport.messageOf into a HashMap, so their order is not
		// kept.
		Map<String, String> messages = new HashMap<>();
		for (String fileName : errors.keySet()) {
			messages.put(fileName, ErrorReport.messageOf(errors.get(fileName)));
		}
		return messages;
	}

	public boolean hasError(String fileName) {
		return errors.containsKey(fileName);
	}
}
