package lv.synerix.signanywhere;

import java.io.PrintStream;

import javafx.stage.Stage;

/**
 * Test helper run in a JVM of its own: starts the program through SignAnywhere.main, answers the
 * licence dialog as its argument says (accept or decline), and prints what it saw.
 */
public final class AppDriver {

	public static void main(String[] args) throws Exception {
		// The program sends System.out to its log, so the driver keeps the original stream.
		PrintStream out = System.out;
		AppHarness.pointServicesHere();
		new Thread(() -> SignAnywhere.main(new String[0])).start();

		Stage main = AppHarness.waitFor(() -> AppFrame.getFirst() != null && AppFrame.getFirst().getStage().isShowing()
				? AppFrame.getFirst().getStage() : null, 60);
		out.println("MAIN_WINDOW " + (main == null ? null : AppHarness.onFx(main::getTitle)));
		Stage licence = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("LicenseContainer.0")), 10);
		if (licence != null) {
			out.println("LICENCE_SHOWN");
			AppHarness.press(licence, LocalizedStrings.getString("accept".equals(args[0]) ? "LicenseContainer.4" : "action_exit.name"));
			AppHarness.waitFor(() -> licence.isShowing() ? null : licence, 10);
		}
		out.println("READY");
		out.flush();
		AppHarness.onFx(() -> {
			SignAnywhere.exit();
			return null;
		});
		Thread.sleep(30000);
		out.println("STILL_RUNNING");
		System.exit(3);
	}
}
