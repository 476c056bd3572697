/*
 * Drives the running program's JavaFX windows in the test's own JVM to check PIN management and
 * certificate status against a software test card. Each test first calls card(), which runs the
 * make-test-card script into a new temporary directory, starts a PkiServer for that card's CA on a
 * free loopback port and points the card.dir, trust.dir and tsp.responder.url settings at it.
 * Tests then open windows from the main menu, fill password fields, press buttons by their
 * localized text and read the message boxes that follow. After each test the extra windows are
 * closed and the server is stopped; after all tests the three settings are cleared.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCallback;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.eme.pkcs11.CryptoTokenException;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.eme.pkcs11.TokenManager;
import lv.eparaksts.conf.ConfigManager;
import lv.synerix.signanywhere.security.CertificateRow;
import lv.synerix.signanywhere.security.CertificateStatusDialog;
import lv.synerix.signanywhere.security.CertificateStatusMonitor;
import standin.PkiServer;

/**
 * Tokens, PINs and certificates with the software card (stubs/make-test-card.sh), from the program's
 * menu: PIN management (list, change, unblock, PACE unlock), the certificate list and the expiry
 * reminder of the certificate status monitor; OCSP answers come from standin.PkiServer.
 */
class TokensTest {

	/**
	 * PIN 1, PIN 2 and PUK as the tests use them; several tests expect opens(token(1), PIN1) to
	 * succeed on a fresh card.
	 */
	static final String PIN1 = "1234";
	static final String PIN2 = "123456";
	static final String PUK = "12345678";
	/**
	 * The settings that card() writes; noCard sets exactly these back to null after the last test.
	 */
	static final String[] SETTINGS = { "card.dir", "trust.dir", "tsp.responder.url" };

	/**
	 * Shared by all tests: card() stops the previous server before starting a new one, and
	 * closeWindows stops it and clears the field after each test.
	 */
	static PkiServer server;

	@BeforeAll
	static void start() throws Exception {
		// Started once for the class; the later calls in closeWindows and menu take the main stage
		// from its result.
		AppHarness.start();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Stage main = AppHarness.start().getStage();
		AppHarness.onFx(() -> {
			// A copy of the window list is walked, because closing a stage changes
			// Window.getWindows() while it is being iterated.
			for (Window w : new ArrayList<>(Window.getWindows())) {
				// The main stage stays open so the next test can reach its menu.
				if (w instanceof Stage && w != main && w.isShowing()) {
					((Stage) w).close();
				}
			}
			return null;
		});
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@AfterAll
	static void noCard() {
		for (String key : SETTINGS) {
			// Null is written for each key so that later tests do not read this class's last card.
			ConfigManager.setProperty(key, null);
		}
	}

	/** Tools > PIN management lists the card and its certificates; refresh reads the card again. */
	@Test
	void pinAdminListsCardCertificatesAndRefreshRereads() throws Exception {
		// The default card gives two certificate rows in the admin table, and one of them shows
		// the holder Anna Testa.
		card();
		Stage admin = admin();
		List<String> rows = AppHarness.onFx(() -> texts(table(admin)));
		assertTrue(rows.contains("Anna Testa"), rows.toString());
		assertTrue(rows.contains(msg("CertificateUtils.5")), rows.toString());
		assertTrue(rows.contains(msg("CertificateUtils.9")), rows.toString());
		assertEquals(2, AppHarness.onFx(() -> table(admin).getItems().size()));

		// A second card with another holder name; card() points card.dir at it, so the refresh
		// must pick it up.
		Path other = card("NAME=Berta Testa");
		AppHarness.press(admin, msg("PINAdminPanel.2"));
		// Both the combo value and the table must show the new holder, since the two can update at
		// different moments.
		assertNotNull(AppHarness.waitFor(() -> String.valueOf(combo(admin).getValue()).contains("Berta Testa")
				&& texts(table(admin)).contains("Berta Testa") ? admin : null, 30), "refresh shows the other card");

		// The card taken out: refresh finds no token and the list no longer shows its certificates.
		Files.move(other.resolve("card"), other.resolve("out"));
		AppHarness.press(admin, msg("PINAdminPanel.2"));
		assertNotNull(AppHarness.waitFor(() -> combo(admin).getItems().isEmpty() && table(admin).getItems().isEmpty() ? admin : null, 30),
				"the removed card's certificates are still listed");
		close(admin);
	}

	/** Both PINs changed in one go; the new PIN 2 opens the signing key, the old one no longer does. */
	@Test
	void changedPinsUnlockSigningAndOldPinFails() throws Exception {
		card();
		Stage admin = admin();
		Stage change = pinDialog(admin, "PINAdminPanel.5", "PINChangeDialog.2");
		// Six fields in order: current, new and repeated PIN 1, then the same three for PIN 2.
		fill(change, PIN1, "4321", "4321", PIN2, "654321", "654321");
		click(change, "confirm");
		// message() reads and dismisses one box per call, so these two calls read two separate
		// boxes, one for each PIN.
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("PINChangeDialog.25"), "PIN 1"));
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("PINChangeDialog.25"), "PIN 2"));
		assertNotNull(AppHarness.waitFor(() -> change.isShowing() ? null : change, 10), "the dialog closes");

		// The checks go straight to the tokens through TokenManager, outside the dialogs. One
		// failed try with the old PIN 2 after the new one works does not lock the PIN.
		assertTrue(opens(token(2), "654321"));
		assertFalse(opens(token(2), PIN2));
		assertTrue(opens(token(1), "4321"));
		close(admin);
	}

	/** A wrong current PIN says so, clears the field, shows that tries run low and changes nothing. */
	@Test
	void wrongCurrentPinSaysSoWithTriesLeft() throws Exception {
		card();
		Stage admin = admin();
		Stage change = pinDialog(admin, "PINAdminPanel.5", "PINChangeDialog.2");
		// Only the three PIN 1 fields are filled; 9999 is a wrong current PIN.
		fill(change, "9999", "4321", "4321");
		click(change, "confirm");
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("PINChangeDialog.27"), "PIN 1"));
		List<String> shown = AppHarness.onFx(() -> texts(change.getScene().getRoot()));
		assertTrue(shown.contains(MessageFormat.format(msg("PINChangeDialog.15"), "PIN 1")), shown.toString());
		// A null text counts as empty: String.valueOf gives "null", which is then removed.
		assertEquals("", AppHarness.onFx(() -> String.valueOf(fields(change).get(0).getText()).replace("null", "")));
		// A single wrong try is enough for the card to report the user PIN count as low.
		assertTrue(token(1).getTokenInfo().isUserPinCountLow());
		close(change);
		close(admin);
		// The old PIN 1 still opens the key, so the refused change left the card as it was.
		assertTrue(opens(token(1), PIN1));
	}

	/** The new PIN must be confirmed and within the card's lengths; a refused PIN leaves the card as it was. */
	@Test
	void mismatchedOrShortNewPinIsRefused() throws Exception {
		card();
		Stage admin = admin();
		Stage change = pinDialog(admin, "PINAdminPanel.5", "PINChangeDialog.2");
		// The new PIN and its repeat differ, so message PINChangeDialog.22 is expected.
		fill(change, PIN1, "4321", "4322");
		click(change, "confirm");
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("PINChangeDialog.22"), "PIN 1"));
		// A three-digit PIN; the expected message names 4 and 12 as the allowed lengths.
		fill(change, PIN1, "123", "123");
		click(change, "confirm");
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("PINChangeDialog.23"), "PIN 1", "4", "12"));
		close(change);
		close(admin);
		assertTrue(opens(token(1), PIN1));
		// Neither refusal reached the card: no try was used, so the count is not low.
		assertFalse(token(1).getTokenInfo().isUserPinCountLow());
	}

	/** The third wrong PIN locks it: the dialog says so and closes; the change dialog then refuses to open. */
	@Test
	void thirdWrongPinLocksIt() throws Exception {
		card();
		Stage admin = admin();
		Stage change = pinDialog(admin, "PINAdminPanel.5", "PINChangeDialog.2");
		// The PIN 1 fields are left blank and a wrong current PIN 2 is given. These two loop
		// passes are the first two failures, and the third below locks the PIN.
		for (int i = 0; i < 2; i++) {
			fill(change, "", "", "", "111111", "222222", "222222");
			click(change, "confirm");
			// Each failure's message box has to be dismissed before the next confirm; message()
			// does that.
			message(change, "PINChangeDialog.2");
		}
		fill(change, "", "", "", "111111", "222222", "222222");
		click(change, "confirm");
		assertContains(message(change, "PINChangeDialog.2"), MessageFormat.format(msg("pin.locked"), "PIN 2"));
		assertNotNull(AppHarness.waitFor(() -> change.isShowing() ? null : change, 10), "the dialog closes");
		assertTrue(token(2).getTokenInfo().isUserPinLocked());

		// Fired through runLater rather than onFx, so this thread stays free to wait for the
		// message box that follows.
		Platform.runLater(() -> button(admin, msg("PINAdminPanel.5")).fire());
		// Passing null excludes no window: any showing stage with that title and no password field
		// matches.
		assertContains(message(null, "PINChangeDialog.2"), MessageFormat.format(msg("pin.locked"), "PIN 2"));
		// After the message, no change dialog may remain open.
		assertNotNull(AppHarness.waitFor(() -> AppHarness.window(msg("PINChangeDialog.2")) == null ? admin : null, 10));
		close(admin);
	}

	/** A locked PIN 2 is unblocked with the PUK after a wrong PUK, which counts down the PUK tries. */
	@Test
	void lockedPinIsUnblockedWithPukAfterBadPuk() throws Exception {
		Path card = card();
		// Three wrong PIN 2 tries through the signing path lock the PIN before any dialog opens.
		for (int i = 0; i < 3; i++) {
			assertFalse(opens(token(2), "000000"));
		}
		assertTrue(token(2).getTokenInfo().isUserPinLocked());
		Stage admin = admin();
		Stage unblock = pinDialog(admin, "PINAdminPanel.6", "PINChangeDialog.1");
		// Fields: PUK, two blanks, then the new PIN 2 and its repeat; 87654321 is not the PUK.
		fill(unblock, "87654321", "", "", "111111", "111111");
		click(unblock, "confirm");
		assertContains(message(unblock, "PINChangeDialog.1"), msg("PINChangeDialog.26"));
		assertTrue(AppHarness.onFx(() -> texts(unblock.getScene().getRoot())).contains(msg("PINChangeDialog.12")));
		assertTrue(token(2).getTokenInfo().isUserPinLocked());
		// The card's state file records the wrong PUK, leaving nine PUK tries.
		assertTrue(Files.readString(card.resolve("card/state.properties")).contains("sign.puk.left=9"));

		fill(unblock, PUK, "", "", "111111", "111111");
		click(unblock, "confirm");
		assertContains(message(unblock, "PINChangeDialog.1"), msg("PINChangeDialog.24"));
		assertFalse(token(2).getTokenInfo().isUserPinLocked());
		assertTrue(opens(token(2), "111111"));
		close(admin);
	}

	/** PACE unlock asks a six-digit CAN, then the task ends with the program's message about the reader. */
	@Test
	void paceUnlockAsksCanAndReportsMissingReader() throws Exception {
		card();
		Stage admin = admin();
		Platform.runLater(() -> button(admin, msg("PACEUnlockDialog.0")).fire());
		Stage can = AppHarness.waitFor(() -> other(msg("PACEUnlockDialog.0"), admin), 30);
		assertNotNull(can, "no CAN dialog");
		// The last editable text field in the dialog is taken as the CAN field; reduce((a, b) ->
		// b) keeps the last match.
		TextField field = AppHarness.onFx(() -> (TextField) can.getScene().getRoot().lookupAll(".text-field").stream()
				.filter(n -> ((TextField) n).isEditable()).reduce((a, b) -> b).get());
		AppHarness.onFx(() -> {
			field.setText("12345");
			return null;
		});
		// Five digits leave confirm disabled, and six digits enable it.
		assertTrue(AppHarness.onFx(() -> button(can, msg("confirm")).isDisabled()), "five digits are refused");
		AppHarness.onFx(() -> {
			field.setText("123456");
			return null;
		});
		assertFalse(AppHarness.onFx(() -> button(can, msg("confirm")).isDisabled()));
		AppHarness.press(can, msg("confirm"));
		Stage error = AppHarness.waitFor(() -> AppHarness.window(msg("error")), 60);
		assertNotNull(error, "no message from the unlock task");
		String shown = String.join("\n", AppHarness.onFx(() -> texts(error.getScene().getRoot())));
		assertTrue(shown.contains(msg("PACEUnlockDialog.5")), shown);
		// Either text counts: the program's message about the reader or the SCARD_E_NO_SERVICE
		// error code from the smart-card layer.
		assertTrue(shown.contains(msg("PACEUnlockDialog.8")) || shown.contains("SCARD_E_NO_SERVICE"), shown);
		AppHarness.press(error, msg("MessageDialog.11"));
		close(admin);
	}

	/** Tools > Certificates lists each card certificate with its status and details; refresh re-reads. */
	@Test
	void certificateListShowsStatusDetailsAndRefreshes() throws Exception {
		card();
		Stage list = menu("AppMenu.21", "CertificateListContainer.1");
		// Two rows, one for each certificate on the default card.
		assertNotNull(AppHarness.waitFor(() -> table(list).getItems().size() == 2 ? list : null, 30));
		List<String> shown = AppHarness.onFx(() -> texts(list.getScene().getRoot()));
		assertTrue(shown.contains("Anna Testa"), shown.toString());
		assertTrue(shown.contains(msg("CertificateStatus.6")), shown.toString());
		assertTrue(shown.contains(msg("CertificateStatusService.35")), shown.toString());

		// card("EXPIRED=1") changes the settings behind the open list, which shows the new card
		// only after its refresh button is pressed.
		card("EXPIRED=1");
		AppHarness.press(list, msg("CertificateChooser.15"));
		assertNotNull(AppHarness.waitFor(() -> texts(list.getScene().getRoot()).contains(msg("CertificateStatus.3")) ? list : null, 30),
				"an expired certificate shows as expired");
		String details = String.join("\n", AppHarness.onFx(() -> texts(list.getScene().getRoot())));
		// Only the text before the {0} placeholder is compared, since the value filled in depends
		// on the certificate.
		assertTrue(details.contains(msg("CertificateStatusService.6").split("\\{0\\}")[0]), details);
		assertFalse(details.contains(msg("CertificateStatus.2")), details);
		AppHarness.press(list, msg("close"));
	}

	/** The status rules: valid, expiring within 30 days, expired, revoked by the test CA. */
	@Test
	void statusIsValidExpiringExpiredOrRevoked() throws Exception {
		Path dir = card();
		// status(null) skips the primary-info check and returns only the status code.
		assertEquals(CertificateRow.STATUS_VALID, status(null));
		// DAYS_LEFT=20 falls inside the 30-day window, so the row turns to STATUS_WARNING.
		card("DAYS_LEFT=20");
		assertEquals(CertificateRow.STATUS_WARNING, status(null));
		card("EXPIRED=1");
		assertEquals(CertificateRow.STATUS_EXPIRED, status(null));
		dir = card();
		// The script's --revoke mode takes the card directory and "sign"; afterwards the signing
		// row must show STATUS_REVOKED with message CertificateStatusService.9 as its primary
		// info.
		Process p = new ProcessBuilder("bash", script().getPath(), "--revoke", dir.toString(), "sign")
				.redirectErrorStream(true).start();
		// The script's output becomes the failure message.
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
		assertEquals(CertificateRow.STATUS_REVOKED, status(msg("CertificateStatusService.9")));
	}

	/** A certificate expiring within 30 days brings the reminder at start; the chosen time is kept. */
	@Test
	void expiryReminderAtStartKeepsRemindLater() throws Exception {
		// Ten days left falls inside the 30-day window, so refreshStatus marks the row as a
		// warning.
		card("DAYS_LEFT=10");
		CertificateRow row = signRow();
		CertificateStatusMonitor.refreshStatus(row, true);
		assertTrue(row.isWarning());
		// as after signing with it: the reminder, answered "remind 14 days before expiry" (4 days ago)
		Platform.runLater(() -> CertificateStatusDialog.show(null, "", row));
		answerReminder(14);

		// With ten days left, the earlier choice of 14 days before expiry has already passed, so a
		// restart of the monitor shows the reminder again; the answer 7 moves the reminder to
		// expiry minus 7 days.
		Platform.runLater(() -> CertificateStatusMonitor.getInstance().restart());
		answerReminder(7);
		long time = AppPreferences.getCertStatusReminderTime(row.getTokenSerial());
		long expiry = row.getEntry().getCertificate().getNotAfter().getTime();
		// Expected time is expiry minus 7 × 86,400,000 ms, with up to one hour (3,600,000 ms) of
		// difference allowed.
		assertEquals(expiry - 7 * 86400000L, time, 3600000L);

		Platform.runLater(() -> CertificateStatusMonitor.getInstance().restart());
		// waitFor returns the monitor's value only once it has stopped running. The list of rows
		// due must be empty, because 7 days before expiry is still ahead with 10 days left.
		List<CertificateRow> due = AppHarness.waitFor(() -> CertificateStatusMonitor.getInstance().isRunning()
				? null : CertificateStatusMonitor.getInstance().getValue(), 60);
		assertNotNull(due);
		assertTrue(due.isEmpty(), "the reminder comes back too early");
		// The pause leaves time for a reminder window that might still appear on the FX thread.
		Thread.sleep(500);
		assertNull(AppHarness.onFx(() -> AppHarness.window(msg("CertificateStatusDialog.0"))));
		// Overwrites this row's stored reminder time with -1 before the test ends.
		CertificateStatusMonitor.saveReminder(row, -1L, false);
	}

	/**
	 * Waits for the reminder, sets the first combo box in it to the given number of days before
	 * expiry and presses OK. It then waits until the reminder has closed.
	 */
	private static void answerReminder(int days) throws Exception {
		Stage dialog = AppHarness.waitFor(() -> AppHarness.window(msg("CertificateStatusDialog.0")), 60);
		assertNotNull(dialog, "no reminder");
		AppHarness.onFx(() -> {
			@SuppressWarnings("unchecked")
			ComboBox<Integer> days1 = (ComboBox<Integer>) dialog.getScene().getRoot().lookup(".combo-box");
			days1.setValue(days);
			return null;
		});
		AppHarness.press(dialog, msg("ok"));
		assertNotNull(AppHarness.waitFor(() -> dialog.isShowing() ? null : dialog, 10));
	}

	/**
	 * The first row in the monitor's certificate list whose token label contains "(PIN 2)"; throws
	 * when the card has none.
	 */
	private static CertificateRow signRow() {
		for (CertificateRow row : CertificateStatusMonitor.listTokenCertificates(false)) {
			if (row.getTokenLabel().contains("(PIN 2)")) {
				return row;
			}
		}
		throw new IllegalStateException("no signing certificate");
	}

	/**
	 * Refreshes the signing row's status, checks its primary info when one is given and returns
	 * the status code for comparison with the CertificateRow constants.
	 */
	private static int status(String primary) {
		CertificateRow row = signRow();
		CertificateStatusMonitor.refreshStatus(row, true);
		if (primary != null) {
			assertEquals(primary, row.getPrimaryInfo());
		}
		return row.getStatus();
	}

	/** A new test card (and its PKI server) in the program's settings; env like "EXPIRED=1". */
	private static Path card(String... env) throws Exception {
		// The previous card's server is stopped, because a new one is started below on a new port.
		if (server != null) {
			server.stop();
		}
		int port;
		// Port 0 lets the system pick a free loopback port. The socket is closed straight away, so
		// that the PkiServer can bind the same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path dir = Files.createTempDirectory("card");
		// The script receives the new directory and the chosen port.
		ProcessBuilder pb = new ProcessBuilder("bash", script().getPath(), dir.toString(), String.valueOf(port))
				.redirectErrorStream(true);
		for (String e : env) {
			// Each argument is split at its first '=': "DAYS_LEFT=10" sets DAYS_LEFT to "10" in
			// the script's environment.
			pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
		}
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// The server reads the card's ca directory, and the timestamp URL below points at /tsa on
		// the same port.
		server = new PkiServer(dir.resolve("ca").toFile());
		server.start(port);
		ConfigManager.setProperty("card.dir", dir.resolve("card").toString());
		ConfigManager.setProperty("trust.dir", dir.resolve("trust").toString());
		ConfigManager.setProperty("tsp.responder.url", "http://127.0.0.1:" + port + "/tsa");
		return dir;
	}

	private static File script() {
		// Walks up from the working directory to the first ancestor that holds
		// stubs/make-test-card.sh.
		File dir = new File("").getAbsoluteFile();
		while (!new File(dir, "stubs/make-test-card.sh").isFile()) {
			dir = dir.getParentFile();
		}
		return new File(dir, "stubs/make-test-card.sh");
	}

	/**
	 * Picks the token whose label contains "(PIN n)", so token(1) and token(2) are the card's two
	 * tokens; throws when neither matches.
	 */
	private static CryptoToken token(int pin) {
		for (CryptoToken token : TokenManager.getInstance().getAvailableTokens(true)) {
			if (token.getTokenLabel().contains("(PIN " + pin + ")")) {
				return token;
			}
		}
		throw new IllegalStateException("no PIN " + pin + " token");
	}

	/** Whether the PIN opens the token's key, as signing asks for it (a wrong PIN is not retried). */
	private static boolean opens(CryptoToken token, String pin) {
		CryptoTokenCertificate cert = token.getCertificates().get(0);
		try {
			// The callback gives the PIN once and returns null when asked again. A wrong PIN
			// therefore ends in a null key or a CryptoTokenException instead of a loop, and both
			// cases count as not opened.
			return token.getPrivateKey(cert, new CryptoTokenCallback() {
			@Override
			public char[] getUserPIN(CryptoTokenInfo info, long id, X509Certificate c, boolean repeat) {
				return repeat ? null : pin.toCharArray();
			}
		}) != null;
		} catch (CryptoTokenException e) {
			return false;
		}
	}

	private static void assertContains(String shown, String expected) {
		assertTrue(shown.contains(expected), shown);
	}

	private static String msg(String key) {
		return LocalizedStrings.getString(key);
	}

	private static Stage menu(String item, String title) throws Exception {
		Stage main = AppHarness.start().getStage();
		// Only the direct items of each top-level menu are searched, by their localized text.
		MenuItem found = AppHarness.onFx(() -> {
			MenuBar bar = (MenuBar) main.getScene().getRoot().lookup(".menu-bar");
			for (Menu menu : bar.getMenus()) {
				for (MenuItem i : menu.getItems()) {
					if (msg(item).equals(i.getText())) {
						return i;
					}
				}
			}
			return null;
		});
		assertNotNull(found, "no menu item " + msg(item));
		// The item is fired without waiting, and the window it opens is then found by its title.
		Platform.runLater(found::fire);
		Stage stage = AppHarness.waitFor(() -> AppHarness.window(msg(title)), 30);
		assertNotNull(stage, "no window " + msg(title));
		return stage;
	}

	/** Tools > PIN management, once the card is listed. */
	private static Stage admin() throws Exception {
		// Three things must all be present before a test reads the table: a combo value, at least
		// one row and at least one drawn cell with text.
		Stage admin = menu("AppMenu.11", "PINAdminContainer.0");
		// Waits for the rows as drawn: the cells fill in on the layout pass after the items are set.
		assertNotNull(AppHarness.waitFor(() -> combo(admin).getValue() != null && !table(admin).getItems().isEmpty()
				&& table(admin).lookupAll(".table-row-cell .table-cell").stream()
						.anyMatch(c -> ((Labeled) c).getText() != null && !((Labeled) c).getText().isEmpty())
				? admin : null, 30), "the card is not listed");
		return admin;
	}

	/** Opens the change/unblock dialog from the admin dialog and waits until it may be confirmed. */
	private static Stage pinDialog(Stage admin, String button, String title) throws Exception {
		Platform.runLater(() -> button(admin, msg(button)).fire());
		Stage dialog = AppHarness.waitFor(() -> other(msg(title), admin), 30);
		assertNotNull(dialog, "no " + msg(title));
		// Confirm must be enabled before the tests fill and confirm the dialog.
		assertNotNull(AppHarness.waitFor(() -> button(dialog, msg("confirm")).isDisabled() ? null : dialog, 30),
				"confirm stays disabled");
		return dialog;
	}

	/** The text of the message box with this title over the dialog; closes it with OK. */
	private static String message(Stage dialog, String title) throws Exception {
		Stage box = AppHarness.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// A message box can share its title with the PIN dialog; it is told apart by
				// having no password field.
				if (w instanceof Stage && w != dialog && w.isShowing() && msg(title).equals(((Stage) w).getTitle())
						&& ((Stage) w).getScene().getRoot().lookupAll(".password-field").isEmpty()) {
					return (Stage) w;
				}
			}
			return null;
		}, 30);
		assertNotNull(box, "no message " + msg(title));
		String text = String.join("\n", AppHarness.onFx(() -> texts(box.getScene().getRoot())));
		AppHarness.press(box, msg("MessageDialog.11"));
		// The result of waiting for the box to close is not checked; the text is returned either
		// way.
		AppHarness.waitFor(() -> box.isShowing() ? null : box, 10);
		return text;
	}

	/** Clicks the button without waiting for what it opens. */
	private static void click(Stage stage, String key) {
		Platform.runLater(() -> button(stage, msg(key)).fire());
	}

	/**
	 * The first showing stage with this exact title other than the given one, or null.
	 */
	private static Stage other(String title, Stage not) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w != not && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}

	/**
	 * Sets the password fields in lookupAll order, value i into field i; fields beyond the given
	 * values keep their text.
	 */
	private static void fill(Stage dialog, String... values) throws Exception {
		AppHarness.onFx(() -> {
			List<PasswordField> fields = fields(dialog);
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			return null;
		});
	}

	private static List<PasswordField> fields(Stage dialog) {
		List<PasswordField> list = new ArrayList<>();
		for (Node n : dialog.getScene().getRoot().lookupAll(".password-field")) {
			list.add((PasswordField) n);
		}
		return list;
	}

	/**
	 * The first button whose text equals the given text exactly; throws IllegalStateException when
	 * there is none.
	 */
	private static Button button(Stage stage, String text) {
		for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
			if (text.equals(((Button) n).getText())) {
				return (Button) n;
			}
		}
		throw new IllegalStateException("no button " + text);
	}

	@SuppressWarnings("unchecked")
	private static TableView<Object> table(Stage stage) {
		// The first node with the table-view style class in the stage, or null.
		return (TableView<Object>) stage.getScene().getRoot().lookup(".table-view");
	}

	@SuppressWarnings("unchecked")
	private static ComboBox<Object> combo(Stage stage) {
		return (ComboBox<Object>) stage.getScene().getRoot().lookup(".combo-box");
	}

	private static void close(Stage stage) throws Exception {
		AppHarness.onFx(() -> {
			stage.close();
			return null;
		});
	}

	/**
	 * Collects the text of every Labeled and Text node under root and skips null texts; it serves
	 * both the tables and the message boxes.
	 */
	private static List<String> texts(Parent root) {
		List<String> list = new ArrayList<>();
		for (Node n : root.lookupAll("*")) {
			if (n instanceof Labeled && ((Labeled) n).getText() != null) {
				list.add(((Labeled) n).getText());
			} else if (n instanceof Text && ((Text) n).getText() != null) {
				list.add(((Text) n).getText());
			}
		}
		return list;
	}
}
