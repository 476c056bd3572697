/*
 * Runs on the JavaFX thread to pass the versions collected by a LoadThread, together with that
 * thread's expected dependency info, to the panel's showVersions().
 */
package lv.synerix.signanywhere.installer;

import java.util.Map;

class UiUpdateRunnable implements Runnable {

	final Map versions;
	final LoadThread thread;
	
	UiUpdateRunnable(LoadThread thread, Map versions) {
		this.thread = thread;
		this.versions = versions;
	}

	@Override
	public void run() {
        thread.panel.showVersions(thread.dependencies, versions);
	}

}
