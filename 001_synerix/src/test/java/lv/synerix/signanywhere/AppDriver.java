package lv.synerix.signanywhere;

import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper run in a JVM of its own: starts the program through SignAnywhere.main, answers the
 * licence dialog as its argument says (accept or decline), and prints what it saw.
 */
public final class AppDriver {

	public static void main(String[] args) throws Exception {
		// The program sends System.out to its log, so the driver keeps the original stream.
		PrintStream out = System.out;
		new Thread(() -> SignAnywhere.main(new String[0])).start();

		Stage main = waitFor(() -> AppFrame.getFirst() != null && AppFrame.getFirst().getStage().isShowing()
				? AppFrame.getFirst().getStage() : null, 60);
		out.println("MAIN_WINDOW " + (main == null ? null : onFx(main::getTitle)));
		Stage licence = waitFor(AppDriver::licenceStage, 10);
		if (licence != null) {
			out.println("LICENCE_SHOWN");
			String label = LocalizedStrings.getString("accept".equals(args[0]) ? "LicenseContainer.4" : "action_exit.name");
			onFx(() -> {
				for (Node node : licence.getScene().getRoot().lookupAll(".button")) {
					if (label.equals(((Button) node).getText())) {
						((Button) node).fire();
					}
				}
				return null;
			});
			waitFor(() -> licence.isShowing() ? null : licence, 10);
		}
		out.println("READY");
		out.flush();
		onFx(() -> {
			SignAnywhere.exit();
			return null;
		});
		Thread.sleep(30000);
		out.println("STILL_RUNNING");
		System.exit(3);
	}

	private static Stage licenceStage() {
		for (Window window : Window.getWindows()) {
			if (window instanceof Stage && window.isShowing()
					&& LocalizedStrings.getString("LicenseContainer.0").equals(((Stage) window).getTitle())) {
				return (Stage) window;
			}
		}
		return null;
	}

	private static <T> T waitFor(Callable<T> probe, int seconds) throws Exception {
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
			Thread.sleep(200);
		}
		return null;
	}

	private static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}
}
