/*
 * Background thread that collects installed component versions for a DependencyPanel, then hands
 * them to the JavaFX thread, because the panel's labels may only be changed there.
 */
package lv.synerix.signanywhere.installer;

import java.util.Map;

import javafx.application.Platform;

class LoadThread extends Thread {

	final DependencyInfo dependencies;
	final DependencyPanel panel;
	
	LoadThread(DependencyPanel panel, DependencyInfo dependencies) {
		this.panel = panel;
		this.dependencies = dependencies;
	}
	
	@Override
	public void run() {
		final Map<String, String> versions = panel.collectVersions();
		Platform.runLater(new UiUpdateRunnable(this, versions));
	}

}
