/*
 * Runs the started program's update check against a local HTTP service that serves signed update
 * descriptors and a jar built from a temporary tree. serve() starts the program and builds the
 * jar. It then starts the service on a free port and points the appUpdateURI preference at it.
 * Before each check, a test rewrites the descriptors with descriptors() and triggers the check
 * through openAndCheck() or UpdateManager.startCheck(). All tests share the UpdateManager
 * singleton, the site directory and the frame, so @Order fixes their sequence: the refusals, then
 * a full download and install, then the lifecycle dialogs. Dialogs are found and answered through
 * ShellDialogs by title and button text.
 */
package lv.synerix.signanywhere;

import static lv.synerix.signanywhere.LocalizedStrings.getString;
import static lv.synerix.signanywhere.ShellDialogs.click;
import static lv.synerix.signanywhere.ShellDialogs.closed;
import static lv.synerix.signanywhere.ShellDialogs.dialog;
import static lv.synerix.signanywhere.ShellDialogs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lv.synerix.signanywhere.installer.AppInstaller;
import lv.synerix.signanywhere.installer.ApplyUpdateManager;
import lv.synerix.signanywhere.installer.PrivilegedLauncher;
import lv.synerix.signanywhere.installer.UpdateDialog;
import lv.synerix.signanywhere.installer.UpdateManager;
import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.util.SystemUtils;
import standin.UpdateService;

/**
 * Help > update and the expiry check in the started program, against the update-service stand-in
 * (descriptors signed by the test key whose certificate is the program's update-key.cer).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateLifecycleTest {

	/**
	 * The offered version names the served jar. The jar's bin file holds "new 1.0.1", so a
	 * download or install can be checked by that file's content.
	 */
	private static final String NEW = "1.0.1";

	@TempDir
	static Path dir;

	/**
	 * The directory the service serves; descriptors() rewrites files in it between tests, and
	 * jarHash() reads the jar from it.
	 */
	private static File site;
	/**
	 * The keystore that signs both the jar build and every descriptor written by descriptors().
	 */
	private static File key;
	private static HttpServer service;
	private static AppFrame frame;

	@BeforeAll
	static void serve() throws Exception {
		// The program starts first, so that frame exists for the dialogs the tests open.
		frame = AppHarness.start();
		key = ShellDialogs.repoFile("stubs/testdata/update/update-key.jks");
		// The tree mirrors an install layout: a directory named after the bundle, holding
		// bin/<bundle>, whose text identifies the version.
		File tree = dir.resolve("tree/" + SignAnywhere.getBundleName()).toFile();
		new File(tree, "bin").mkdirs();
		Files.writeString(new File(tree, "bin/" + SignAnywhere.getBundleName()).toPath(), "new " + NEW);
		site = dir.resolve("site").toFile();
		// The jar must exist before any descriptor is written, because jarHash() hashes this exact
		// file for the urihash attribute.
		UpdateService.buildJar(site, tree, "update-" + NEW + ".jar", NEW, key);
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// server address below.
		service = UpdateService.serve(site, 0);
		// The URI ends in "/" so the descriptor and jar names can be appended to it.
		java.util.prefs.Preferences.userRoot().node("lv/synerix/signanywhere").put("appUpdateURI",
				"http://127.0.0.1:" + service.getAddress().getPort() + "/");
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		service.stop(0);
	}

	/** The descriptors: update version and, when forceAfter is given, the end date of this version. */
	private static File descriptors(String version, String urihash, LocalDate forceAfter) throws Exception {
		String bundle = SignAnywhere.getBundleName();
		// The platform suffix follows SystemUtils.isLinux64: for bundle B on 64-bit Linux the
		// descriptor is B-update-linux64.xml, otherwise B-update-linux.xml.
		String platform = SystemUtils.isLinux64 ? "linux64" : "linux";
		File desc = new File(site, bundle + "-update-" + platform + ".xml");
		// minversion stays empty and uri always names the NEW jar, whatever version is advertised;
		// urihash is taken from the caller, so a test can pass a digest that does not match.
		UpdateService.sign(desc, "<update version=\"" + version + "\" minversion=\"\" uri=\"update-" + NEW
				+ ".jar\" urihash=\"" + urihash + "\"/>", key);
		// A second descriptor keyed to the running product version carries the forceAfter date for
		// that version.
		File end = new File(site, bundle + "-update-" + platform + "-" + SignAnywhere.getProductVersion() + ".xml");
		// Deleted on every call, so a date written by an earlier test does not carry over when
		// forceAfter is null.
		end.delete();
		if (forceAfter != null) {
			UpdateService.sign(end, "<version forceAfter=\"" + forceAfter + "\"/>", key);
		}
		// Returns the main descriptor, so a test can alter it after it has been signed.
		return desc;
	}

	private static String jarHash() {
		// The digest UpdateXmlSigner computes for the served jar, which a matching descriptor must
		// carry as urihash.
		return lv.synerix.signanywhere.installer.UpdateXmlSigner.hashFile(new File(site, "update-" + NEW + ".jar"));
	}

	/** Help > update, then its check button, as a user does. */
	private static Stage openAndCheck() throws Exception {
		// Polls, with a limit of 60, until the shared UpdateManager is neither checking nor
		// downloading, so the dialog does not open on work left by a previous test; waitFor keeps
		// polling while the lambda returns null.
		AppHarness.waitFor(() -> UpdateManager.getInstance().getState() != UpdateManager.STATE_CHECKING
				&& UpdateManager.getInstance().getState() != UpdateManager.STATE_DOWNLOADING ? Boolean.TRUE : null, 60);
		// show() is posted to the FX thread; dialog() then waits for the window by its title and
		// close button.
		Platform.runLater(() -> UpdateDialog.show(frame.getStage()));
		Stage updates = dialog(getString("CheckForUpdateDialog.0"), getString("close"));
		// its check button, or (with a result on show) a check as at the start
		AppHarness.onFx(() -> {
			// Prefers the button under CheckForUpdateDialog.5, then the one under
			// CheckForUpdateDialog.2; when neither is present, a check is started directly on the
			// FX thread.
			javafx.scene.control.ButtonBase check = ShellDialogs.find(updates, getString("CheckForUpdateDialog.5"));
			if (check == null) {
				check = ShellDialogs.find(updates, getString("CheckForUpdateDialog.2"));
			}
			if (check != null) {
				check.fire();
			} else {
				UpdateManager.getInstance().startCheck();
			}
			return null;
		});
		// Returns once checking has ended, whatever its outcome, so the caller can look for a
		// result or an error dialog.
		AppHarness.waitFor(() -> UpdateManager.getInstance().getState() != UpdateManager.STATE_CHECKING ? Boolean.TRUE : null, 60);
		return updates;
	}

	private static void refusedWith(String description, String message) throws Exception {
		// Expects an error window whose text contains the description. Pressing
		// ErrorMessageDialog.0 must make the text come to contain the message, for example
		// "Invalid signature". MessageDialog.11 then closes the window.
		Stage error = dialog(getString("error"), getString("ErrorMessageDialog.0"));
		assertTrue(texts(error).contains(description), texts(error));
		click(error, getString("ErrorMessageDialog.0"));
		// waitFor returns null on timeout, hence the comparison with null.
		assertTrue(AppHarness.waitFor(() -> texts(error).contains(message) ? Boolean.TRUE : null, 10) != null,
				texts(error));
		click(error, getString("MessageDialog.11"));
		assertTrue(closed(error));
	}

	@Test
	@Order(1)
	void descriptorWithBadSignatureIsRefused() throws Exception {
		// Signs a correct descriptor, then replaces its version with 9.9.9 in place, so the file
		// no longer matches its signature.
		File desc = descriptors(NEW, jarHash(), null);
		Files.writeString(desc.toPath(), Files.readString(desc.toPath()).replace("version=\"" + NEW, "version=\"9.9.9"));
		Stage updates = openAndCheck();
		refusedWith(getString("CheckForUpdateDialog.13"), "Invalid signature");
		// The forged version must not reach the update dialog's text.
		assertFalse(AppHarness.onFx(() -> texts(updates).contains("9.9.9")));
		click(updates, getString("close"));
		assertTrue(closed(updates));
	}

	@Test
	@Order(2)
	void downloadWithWrongHashIsRefused() throws Exception {
		// The descriptor is properly signed, but its urihash is 32 repeated "00" pairs rather than
		// jarHash(), so the check succeeds and only the downloaded file is refused.
		descriptors(NEW, "00".repeat(32), null);
		Stage updates = openAndCheck();
		// Waits for the button under CheckForUpdateDialog.7 to be present before clicking it.
		dialog(getString("CheckForUpdateDialog.0"), getString("CheckForUpdateDialog.7"));
		click(updates, getString("CheckForUpdateDialog.7"));
		refusedWith(getString("CheckForUpdateDialog.14"), "Invalid digest");
		// After the refused download, no button under CheckForUpdateDialog.10 may be present.
		assertNull(AppHarness.onFx(() -> ShellDialogs.find(updates, getString("CheckForUpdateDialog.10"))));
		click(updates, getString("close"));
		assertTrue(closed(updates));
	}

	@Test
	@Order(3)
	void updateIsFoundDownloadedInstalledAndCleanedUp() throws Exception {
		descriptors(NEW, jarHash(), null);
		Stage updates = openAndCheck();
		// The result text must contain NEW formatted into the CheckForUpdateDialog.6 pattern.
		assertTrue(texts(dialog(getString("CheckForUpdateDialog.0"), getString("CheckForUpdateDialog.7")))
				.contains(MessageFormat.format(getString("CheckForUpdateDialog.6"), NEW)));
		click(updates, getString("CheckForUpdateDialog.7"));
		// The button under CheckForUpdateDialog.10 appearing marks the finished download.
		dialog(getString("CheckForUpdateDialog.0"), getString("CheckForUpdateDialog.10"));
		// The download is an unpacked tree; its bundle bin file must hold the text written in
		// serve().
		File download = UpdateManager.getInstance().getUpdateInfo().getDownloadFile();
		String bin = SignAnywhere.getBundleName() + "/bin/" + SignAnywhere.getBundleName();
		assertEquals("new " + NEW, Files.readString(new File(download, bin).toPath()));
		click(updates, getString("close"));
		assertTrue(closed(updates));

		// what the restarted program does with -update, then -cleanup
		File install = dir.resolve("install").toFile();
		// A fake install holds one file under system/ and one old top-level file, to show what
		// applying the update keeps and what it removes.
		new File(install, "system").mkdirs();
		new File(install, "bin").mkdirs();
		Files.writeString(new File(install, "system/kept.txt").toPath(), "kept");
		Files.writeString(new File(install, "old.txt").toPath(), "old");
		LaunchArguments update = LaunchArguments.parse(new String[] { "-updatepriv",
				LaunchArguments.formatFileOption("-source", download), LaunchArguments.formatFileOption("-target", install) });
		// The options are built with formatFileOption as the launcher would receive them, and 0 is
		// the expected result.
		assertEquals(0, ApplyUpdateManager.getInstance().performUpdateFromLauncher(update));
		assertEquals("new " + NEW, Files.readString(new File(install, "bin/" + SignAnywhere.getBundleName()).toPath()));
		assertTrue(new File(install, "system/kept.txt").isFile());
		assertFalse(new File(install, "old.txt").exists());
		// Cleanup with the download as -target must delete the downloaded tree.
		AppInstaller.cleanupUpdateLocation(LaunchArguments.parse(new String[] { "-cleanup",
				LaunchArguments.formatFileOption("-target", download) }));
		assertFalse(download.exists());
	}

	@Test
	@Order(4)
	void expiryWarningShowsOnceADay() throws Exception {
		// Advertises the running version, so no newer one is offered, with an end date 10 days
		// ahead; the warning text must contain "10".
		descriptors(SignAnywhere.getProductVersion(), jarHash(), LocalDate.now().plusDays(10));
		// An empty stored warning date lets the warning show today.
		AppPreferences.setLifecycleWarningDate("");
		Platform.runLater(() -> UpdateManager.getInstance().startCheck());
		Stage warning = dialog(SignAnywhere.getTitle(), getString("LifecycleManager.3"));
		assertTrue(texts(warning).contains("10"), texts(warning));
		click(warning, getString("cancel"));
		assertTrue(closed(warning));
		// Dismissing the warning stores today's date in LocalDate.toString() form, for example
		// 2024-05-31 style ISO text.
		assertEquals(LocalDate.now().toString(), AppPreferences.getLifecycleWarningDate());

		// the same day: no warning
		Platform.runLater(() -> UpdateManager.getInstance().startCheck());
		// A second check on the same day must open no window with the program title within 5;
		// waitFor then returns null.
		assertNull(AppHarness.waitFor(() -> AppHarness.window(SignAnywhere.getTitle()), 5));
		assertEquals(UpdateManager.STATE_RESULT, UpdateManager.getInstance().getState());
	}

	@Test
	@Order(5)
	void endOfLifeDialogEndsTheProgram() throws Exception {
		// An end date of yesterday puts the running version past its end, while NEW is offered.
		descriptors(NEW, jarHash(), LocalDate.now().minusDays(1));
		Platform.runLater(() -> UpdateManager.getInstance().startCheck());
		Stage eol = dialog(SignAnywhere.getTitle(), getString("LifecycleManager.0"));
		click(eol, getString("LifecycleManager.0"));
		// the update dialog in exit mode: the user downloads the new version, then closes it
		Stage updates = dialog(getString("CheckForUpdateDialog.0"), getString("action_exit.name"));
		click(updates, getString("CheckForUpdateDialog.7"));
		dialog(getString("CheckForUpdateDialog.0"), getString("CheckForUpdateDialog.10"));
		click(updates, getString("action_exit.name"));
		// the program ends: closing its last window first asks about the pending install
		Stage ask = dialog(getString("CheckForUpdateDialog.0"), getString("continue"));
		assertTrue(texts(ask).contains(getString("CheckForUpdateManager.0")), texts(ask));
		click(ask, getString("continue"));
		Stage again = dialog(getString("CheckForUpdateDialog.0"), getString("close"));
		click(again, getString("close"));
		assertTrue(closed(again));
		assertTrue(AppHarness.onFx(() -> frame.getStage().isShowing()));
	}

	@Test
	@Order(6)
	void privilegedCommandKeepsEachArgumentApart() {
		// On Linux, pkexec runs env with the program and each of its arguments as they are.
		List<String> command = PrivilegedLauncher.buildCommandList(null, "/usr/bin/java", "--class-path=/opt/my app/lib",
				AppInstaller.class, new String[] { "-target", "/opt/my app" });
		// Only the last five entries are compared. Java, the class-path option, the class name and
		// each argument must arrive unsplit: "/opt/my app" stays a single element despite its
		// space.
		assertEquals(List.of("/usr/bin/java", "--class-path=/opt/my app/lib", AppInstaller.class.getName(), "-target", "/opt/my app"),
				command.subList(command.size() - 5, command.size()));
	}
}
