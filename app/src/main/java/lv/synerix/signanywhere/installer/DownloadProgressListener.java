/*
 * Feeds download progress callbacks into a DownloadTask, updating its progress value and a "done /
 * total" size message on each call.
 */
package lv.synerix.signanywhere.installer;

import java.text.MessageFormat;

import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.IntPairFilter;

class DownloadProgressListener implements IntPairFilter {

	private DownloadTask task; 
	final UpdateManager manager;
	
	public DownloadProgressListener(UpdateManager manager, DownloadTask task) {
		this.manager = manager;
		this.task = task;
	}

	@Override
	public boolean accept(int doneSize, int totalSize) {
		// Clamped so progress never passes the total; for example, 5,300,000 done of 5,000,000
		// reports as 5,000,000.
		doneSize = Math.min(doneSize, totalSize);
		task.updateProgress((double) doneSize, (double) totalSize);
		
		String tmp1 = FileUtils.formatSize(doneSize, 1024 * 1024);
		String tmp2 = FileUtils.formatSize(totalSize, 1024 * 1024);
		task.updateMessage(MessageFormat.format("{0} / {1}", tmp1, tmp2));
		
		// Returns false once the task has been cancelled.
		return !task.isCancelled();
	}

}
