package lv.synerix.signanywhere;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: starts the program once per test JVM through SignAnywhere.main, with a fresh home,
 * accepts the licence in its dialog as a user does, and runs code on the FX thread.
 */
public final class AppHarness {

	private static AppFrame frame;

	private AppHarness() {
	}

	/** The first window of the running program, started behind the licence dialog. */
	public static synchronized AppFrame start() throws Exception {
		if (frame == null) {
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			System.setProperty("prism.order", "sw");
			pointServicesHere();
			new Thread(() -> SignAnywhere.main(new String[0]), "program").start();
			Stage licence = waitFor(() -> window(LocalizedStrings.getString("LicenseContainer.0")), 60);
			if (licence == null) {
				throw new IllegalStateException("no licence dialog");
			}
			press(licence, LocalizedStrings.getString("LicenseContainer.4"));
			frame = waitFor(() -> AppFrame.getFirst() != null
					&& AppFrame.getFirst().getContent().getDocumentController().getDocument() != null
					? AppFrame.getFirst() : null, 60);
		}
		return frame;
	}

	/**
	 * Points the program's service settings at a closed port of this machine, so that no run of a
	 * test reaches the built-in outside addresses. Tests of a service set its stand-in's address.
	 */
	public static void pointServicesHere() {
		Preferences prefs = Preferences.userRoot().node("lv/synerix/signanywhere");
		for (String key : new String[] { "appUpdateURI", "appUpgradeURI", "errorServiceURL", "xraServiceURL" }) {
			prefs.put(key, "http://127.0.0.1:9/");
		}
		prefs.put("txHost", "127.0.0.1:9");
	}

	/** The showing window with this title, or null. Call on the FX thread. */
	public static Stage window(String title) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
				return (Stage) window;
			}
		}
		return null;
	}

	/** Fires the button with this text in the window, as a click does. */
	public static void press(Stage stage, String text) throws Exception {
		onFx(() -> {
			for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
				if (text.equals(((Button) node).getText())) {
					((Button) node).fire();
					return null;
				}
			}
			throw new IllegalStateException("no button " + text + " in " + stage.getTitle());
		});
	}

	/** Answers the next dialog with this title by its button, from another thread, while the caller blocks in it. */
	public static Thread answer(String title, String button) {
		Thread thread = new Thread(() -> {
			try {
				Stage stage = waitFor(() -> window(title), 30);
				if (stage != null) {
					press(stage, button);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "answer " + title);
		thread.start();
		return thread;
	}

	/** Polls the probe on the FX thread until it gives a value, or null after the time. */
	public static <T> T waitFor(Callable<T> probe, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			try {
				T value = onFx(probe);
				if (value != null) {
					return value;
				}
			} catch (IllegalStateException notStarted) {
				// the toolkit is not up yet
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Runs the call on the FX thread and waits for it. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(120, TimeUnit.SECONDS);
	}
}
