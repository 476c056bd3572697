/*
 * Signs documents end to end with a software smart card made by stubs/make-test-card.sh, answering
 * the program's own certificate chooser, PIN, validation and warning dialogs. A class setup builds
 * the CA and card once, serves them with PkiServer on a port picked beforehand, and points the
 * card, trust and time-stamp settings at them. Each test opens or builds a document, starts
 * signing on the FX thread, answers dialogs by title and button text, waits for the panel's
 * overlay to hide, then checks the signatures. After each test, leftover owned dialogs are
 * cancelled, the PIN cache is cleared and the card and trust folders are restored.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.TokenManager;
import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.edoc.EDoc2;
import lv.eparaksts.edoc.EDoc2Builder;
import lv.synerix.signable.Edoc2SignatureInfo;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;
import lv.synerix.signable.SignatureInfo;
import lv.synerix.signanywhere.flow.SignatureFlow;
import standin.MakeEdoc;
import standin.PkiServer;

/**
 * Signing with the software card (stubs/make-test-card.sh) through the program's own path:
 * DocumentHandler.sign, SignTask, CardSigner, the certificate chooser and the PIN dialog; time-stamps,
 * OCSP and the CA certificate come from standin.PkiServer.
 */
class SigningTest {

	/**
	 * The card's PINs: PIN 2 alone signs, and the time-stamped profile asks PIN 1 first, then PIN
	 * 2.
	 */
	static final String PIN1 = "1234";
	static final String PIN2 = "123456";
	/**
	 * The common name expected in the card's signing certificate.
	 */
	static final String SIGNER = "Anna Testa";
	/**
	 * Settings set in the class setup and cleared with null after all tests.
	 */
	static final String[] SETTINGS = { "card.dir", "trust.dir", "tsp.responder.url" };

	/**
	 * Shared by all tests: the folder the card script fills and the server answering for its CA
	 * and time-stamps.
	 */
	static Path pki;
	static PkiServer server;

	@TempDir
	Path dir;

	@BeforeAll
	static void card() throws Exception {
		AppHarness.start();
		pki = Files.createTempDirectory("pki");
		// A null daysLeft leaves the card certificates at the script's default lifetime.
		server = makeCard(pki, null);
		int port = server.getPort();
		ConfigManager.setProperty("card.dir", pki.resolve("card").toString());
		ConfigManager.setProperty("trust.dir", pki.resolve("trust").toString());
		// Time-stamp requests go to the local server's /tsa path on the same port.
		ConfigManager.setProperty("tsp.responder.url", "http://127.0.0.1:" + port + "/tsa");
	}

	@AfterAll
	static void noCard() {
		for (String key : SETTINGS) {
			ConfigManager.setProperty(key, null);
		}
		if (server != null) {
			server.stop();
		}
	}

	@AfterEach
	void forgetPins() throws Exception {
		// a dialog a failed test left open is cancelled, so that it does not fail the next tests
		AppHarness.onFx(() -> {
			// Only showing stages with an owner are treated as dialogs, so the main frames stay
			// open. Their cancel buttons fire later through runLater, so a modal dialog opened by
			// a click cannot block this FX call.
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w instanceof Stage && w.isShowing() && w.getScene() != null && ((Stage) w).getOwner() != null) {
					Platform.runLater(() -> w.getScene().getRoot().lookupAll(".button").stream()
							.filter(n -> ((Button) n).isCancelButton()).forEach(n -> ((Button) n).fire()));
				}
			}
			return null;
		});
		// Turning the remembered PIN off and clearing the cache makes the next test's PIN dialog
		// appear again. The card and trust folders are reset because some tests point them
		// elsewhere.
		AppPreferences.setRememberPin(false);
		SmartCardCallback.clearPinCache();
		ConfigManager.setProperty("card.dir", pki.resolve("card").toString());
		ConfigManager.setProperty("trust.dir", pki.resolve("trust").toString());
	}

	/** Makes a test CA and card with stubs/make-test-card.sh (daysLeft: card certificates' days) and serves the CA. */
	static PkiServer makeCard(Path target, String daysLeft) throws Exception {
		int port;
		// Binds and closes a loopback socket to learn a free port; the script is given that port
		// and the server later listens on it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		File top = new File("").getAbsoluteFile();
		// Walks up from the working folder to the one holding the script; if no parent holds it,
		// top becomes null and the loop throws.
		while (!new File(top, "stubs/make-test-card.sh").isFile()) {
			top = top.getParentFile();
		}
		ProcessBuilder pb = new ProcessBuilder("bash", new File(top, "stubs/make-test-card.sh").getPath(),
				target.toString(), String.valueOf(port)).redirectErrorStream(true);
		// DAYS_LEFT is set only when given, for example "20" in the near-expiry test.
		if (daysLeft != null) {
			pb.environment().put("DAYS_LEFT", daysLeft);
		}
		Process p = pb.start();
		// Output, merged with errors, is read to the end before waitFor so the script cannot block
		// on a full pipe, and it is shown if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// The server serves from the ca folder the script wrote.
		PkiServer pkiServer = new PkiServer(target.resolve("ca").toFile());
		pkiServer.start(port);
		return pkiServer;
	}

	/** A new eDoc2 from the start page, signed with PIN 2; the signer is listed. */
	@Test
	void newEdoc2SignedWithCardListsSigner() throws Exception {
		SignPanel panel = AppHarness.start().getContent();
		DocumentHandler handler = panel.getDocumentController();
		File a = text("a.txt");
		AppHarness.onFx(() -> {
			// Clearing the modified flag before openDocument(null) keeps an unsaved-change
			// question from blocking this FX call.
			handler.setModified(false);
			handler.openDocument(null);
			handler.openFiles(List.of(a));
			SigningActions.signDocuments(handler, false);
			return null;
		});
		assertEquals(SignableDocType.EDOC, handler.getDocument().getType());
		// Flattens every menu to its item texts; the card item of key AppMenu.18 must be among
		// them.
		List<String> menu = AppHarness.onFx(() -> panel.getMenuBar().getMenus().stream()
				.flatMap(m -> m.getItems().stream()).map(MenuItem::getText).collect(Collectors.toList()));
		assertTrue(menu.contains(LocalizedStrings.getString("AppMenu.18")), "no Seal with smart card in " + menu);

		sign(handler, false);
		Stage pin = await(LocalizedStrings.getString("PasswordDialog.0"));
		// Without a time-stamp only one enabled password field is shown.
		assertEquals(1, fields(pin).size(), "a signature without time-stamp needs PIN 2 only");
		enter(pin, PIN2);
		closeValidation();
		done(panel);

		SignableDoc doc = handler.getDocument();
		assertEquals(1, doc.getSignatureCount());
		assertEquals(SIGNER, doc.getSignatures().get(0).getCertificateCommonName());
		assertFalse(doc.getSignatures().get(0).hasTimeStamp());
		// The signer's name must show somewhere in the panel's labeled texts.
		assertTrue(AppHarness.onFx(() -> texts(panel)).contains(SIGNER), "the signer is not in the list");
		assertTrue(handler.isModified());
		// The main window is left unmodified with no document, so later tests start from a clean
		// state.
		AppHarness.onFx(() -> {
			handler.setModified(false);
			handler.openDocument(null);
			return null;
		});
	}

	/** The time-stamped profile asks PIN 1 and PIN 2 and adds a time-stamp of the local TSA. */
	@Test
	void timestampedAsiceSignatureCarriesTimestamp() throws Exception {
		AppFrame frame = open(asice("t.asice"));
		// The time-stamp must be no older than one minute before signing started.
		long before = System.currentTimeMillis() - 60_000;
		sign(handler(frame), true);
		Stage pin = await(LocalizedStrings.getString("PasswordDialog.0"));
		enter(pin, PIN1, PIN2);
		closeValidation();
		done(frame.getContent());

		SignatureInfo info = handler(frame).getDocument().getSignatures().get(0);
		assertTrue(info.hasTimeStamp(), "no time-stamp");
		// "Test TSA" is the signer name on the local server's time-stamps.
		assertEquals("Test TSA", info.getTimeStampSignerName());
		assertTrue(info.getTimeStampTime().after(new Date(before)));
		discard(frame);
	}

	/** A wrong PIN is counted and asked again; cancelling then adds nothing and says nothing. */
	@Test
	void wrongPinAsksAgainAndCancelAddsNothing() throws Exception {
		AppFrame frame = open(asice("w.asice"));
		sign(handler(frame), false);
		// 999999 is a wrong PIN 2. The dialog must come back with key PasswordDialog.1 formatted
		// for PIN 2, and the card must report a low user PIN count.
		enter(await(LocalizedStrings.getString("PasswordDialog.0")), "999999");
		Stage again = await(LocalizedStrings.getString("PasswordDialog.0"));
		String shown = String.join("\n", AppHarness.onFx(() -> texts(again.getScene().getRoot())));
		assertTrue(shown.contains(LocalizedStrings.format("PasswordDialog.1", "PIN 2")), shown);
		assertTrue(signToken().getTokenInfo().isUserPinCountLow(), "the wrong PIN was not counted");

		// Cancelling with key PasswordDialog.9 must add nothing, leave the document unmodified and
		// open no error window.
		AppHarness.press(again, LocalizedStrings.getString("PasswordDialog.9"));
		done(frame.getContent());
		assertEquals(0, handler(frame).getDocument().getSignatureCount());
		assertFalse(handler(frame).isModified());
		assertNull(AppHarness.onFx(() -> AppHarness.window(LocalizedStrings.getString("error"))),
				"a cancel is reported as an error");
		close(frame);
	}

	/** A signed container saved and opened again still holds the signature and its roles. */
	@Test
	void signatureSurvivesSaveAndReopen() throws Exception {
		AppFrame frame = open(asice("s.asice"));
		SignOptions options = new SignOptions();
		// Roles are given as a comma list with a space; they must come back as two names and be
		// stored without the leading space.
		options.setRoles("Approver, Witness");
		sign(handler(frame), options);
		enter(await(LocalizedStrings.getString("PasswordDialog.0")), PIN2);
		closeValidation();
		done(frame.getContent());
		File target = dir.resolve("signed.asice").toFile();
		AppHarness.onFx(() -> {
			// Saving must clear the modified flag; reopening the file runs a validation window
			// first, which is closed.
			handler(frame).saveFile(target);
			return null;
		});
		assertFalse(handler(frame).isModified());
		close(frame);

		AppFrame again = open(target);
		closeValidation();
		assertEquals(1, handler(again).getDocument().getSignatureCount());
		assertEquals(SIGNER, handler(again).getDocument().getSignatures().get(0).getCertificateCommonName());
		assertEquals(List.of("Approver", "Witness"), ((Edoc2SignatureInfo) handler(again).getDocument().getSignatures().get(0)).getRoles());
		try (ZipFile zip = new ZipFile(target)) {
			// The signature XML is read straight from the zip to check the stored role text.
			String xml = new String(zip.getInputStream(zip.getEntry("META-INF/signatures0.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("ClaimedRole>Witness</"), "the role is stored without the space after the comma");
		}
		close(again);
	}

	/** An EDOC 1.x document with a signature gets a second one; an unsigned one is refused. */
	@Test
	void edoc1SignedGetsSecondSignatureUnsignedIsRefused() throws Exception {
		File signed = dir.resolve("signed.edoc").toFile();
		// MakeEdoc writes an EDOC 1.x around the text file, with a signature when the flag is true
		// and without one when false.
		MakeEdoc.make(signed, true, List.of(text("e.txt")));
		AppFrame frame = open(signed);
		closeValidation();
		sign(handler(frame), false);
		enter(await(LocalizedStrings.getString("PasswordDialog.0")), PIN2);
		closeValidation();
		done(frame.getContent());
		List<SignatureInfo> signatures = handler(frame).getDocument().getSignatures();
		assertEquals(2, signatures.size());
		assertEquals(SIGNER, signatures.get(1).getCertificateCommonName());
		discard(frame);

		File unsigned = dir.resolve("unsigned.edoc").toFile();
		MakeEdoc.make(unsigned, false, List.of(text("u.txt")));
		AppFrame plain = open(unsigned);
		sign(handler(plain), false);
		// Signing an unsigned EDOC 1.x must show an error holding the text of key ErrorReport.13
		// and add no signature.
		Stage error = await(LocalizedStrings.getString("error"));
		String shown = String.join("\n", AppHarness.onFx(() -> texts(error.getScene().getRoot())));
		assertTrue(shown.contains(LocalizedStrings.getString("ErrorReport.13")), shown);
		AppHarness.press(error, LocalizedStrings.getString("MessageDialog.11"));
		done(plain.getContent());
		assertEquals(0, handler(plain).getDocument().getSignatureCount());
		close(plain);
	}

	/** With the remembered-PIN preference on, a second signature in the same run asks no PIN. */
	@Test
	void rememberedPinIsNotAskedForSecondSignature() throws Exception {
		// The remembered PIN is on for this test only; forgetPins turns it off afterwards.
		AppPreferences.setRememberPin(true);
		AppFrame frame = open(asice("r.asice"));
		sign(handler(frame), false);
		enter(await(LocalizedStrings.getString("PasswordDialog.0")), PIN2);
		closeValidation();
		done(frame.getContent());

		sign(handler(frame), false);
		// Waits for whichever window shows first, the PIN dialog or the validation window; getting
		// the validation window means the cached PIN was used.
		Stage next = AppHarness.waitFor(() -> first(LocalizedStrings.getString("PasswordDialog.0"),
				LocalizedStrings.getString("ValidationContainer.0")), 60);
		assertEquals(LocalizedStrings.getString("ValidationContainer.0"), next.getTitle(), "the PIN was asked again");
		AppHarness.press(next, LocalizedStrings.getString("cancel"));
		done(frame.getContent());
		assertEquals(2, handler(frame).getDocument().getSignatureCount());
		discard(frame);
	}

	/** A card whose CA is not trusted: the chooser shows it, refuses to sign with it, and nothing is signed. */
	@Test
	void untrustedCertificateIsRefusedInChooser() throws Exception {
		// An empty trust folder leaves the card's CA untrusted for this test; forgetPins restores
		// the folder.
		ConfigManager.setProperty("trust.dir", Files.createDirectory(dir.resolve("empty")).toString());
		AppFrame frame = open(asice("u.asice"));
		sign(handler(frame), false);
		String title = LocalizedStrings.getString("CertificateChooser.3");
		Stage chooser = await(title);
		assertTrue(AppHarness.onFx(() -> texts(chooser.getScene().getRoot())).contains(SIGNER));
		// the refusal is a modal dialog opened from the button's handler: fired without waiting for it
		Platform.runLater(() -> chooser.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> LocalizedStrings.getString("CertificateChooser.16").equals(((Button) n).getText()))
				.forEach(n -> ((Button) n).fire()));
		// The refusal carries the chooser's title, so it is told apart as another showing stage
		// with that title.
		Stage refusal = AppHarness.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w != chooser && w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())) {
					return (Stage) w;
				}
			}
			return null;
		}, 60);
		assertNotNull(refusal, "the untrusted certificate was accepted");
		AppHarness.press(refusal, LocalizedStrings.getString("MessageDialog.11"));
		// The chooser is then closed with key CertificateChooser.17, and no PIN dialog may have
		// opened.
		AppHarness.press(chooser, LocalizedStrings.getString("CertificateChooser.17"));
		done(frame.getContent());
		assertEquals(0, handler(frame).getDocument().getSignatureCount());
		assertNull(AppHarness.onFx(() -> AppHarness.window(LocalizedStrings.getString("PasswordDialog.0"))));
		close(frame);
	}

	/** A certificate near its expiry: chosen in the chooser, then the warning after signing (CertificateCheckTask). */
	@Test
	void nearExpiryCertificateIsWarnedAboutAfterSigning() throws Exception {
		// A second card whose certificates have 20 days left, with its own server, which is
		// stopped in finally.
		PkiServer soon = makeCard(dir.resolve("soon"), "20");
		try {
			ConfigManager.setProperty("card.dir", dir.resolve("soon/card").toString());
			ConfigManager.setProperty("trust.dir", dir.resolve("soon/trust").toString());
			AppFrame frame = open(asice("n.asice"));
			sign(handler(frame), false);
			Stage chooser = await(LocalizedStrings.getString("CertificateChooser.3"));
			// The near-expiry certificate is chosen in the chooser; the warning must come after
			// the validation window is closed.
			AppHarness.press(chooser, LocalizedStrings.getString("CertificateChooser.16"));
			enter(await(LocalizedStrings.getString("PasswordDialog.0")), PIN2);
			closeValidation();
			Stage warning = await(LocalizedStrings.getString("CertificateStatusDialog.0"));
			String shown = String.join("\n", AppHarness.onFx(() -> texts(warning.getScene().getRoot())));
			assertTrue(shown.contains(LocalizedStrings.getString("DocHandler.1")), shown);
			AppHarness.press(warning, LocalizedStrings.getString("ok"));
			done(frame.getContent());
			assertEquals(1, handler(frame).getDocument().getSignatureCount());
			discard(frame);
		} finally {
			soon.stop();
		}
	}

	// helpers

	private File text(String name) throws Exception {
		return Files.writeString(dir.resolve(name), "content of " + name).toFile();
	}

	private File asice(String name) throws Exception {
		// Builds an unsigned eDoc2 "2.0" container holding one text file named after it; for
		// example, t.asice holds t.asice.txt.
		File file = dir.resolve(name).toFile();
		EDoc2 edoc = EDoc2Builder.newEDoc("2.0");
		edoc.addDataObject(text(name + ".txt"));
		edoc.writeTo(file);
		return file;
	}

	private static DocumentHandler handler(AppFrame frame) {
		return frame.getContent().getDocumentController();
	}

	/** Starts signing as the sign actions do, with the card flow. */
	private static void sign(DocumentHandler handler, boolean timestamped) throws Exception {
		// Only the time-stamp flag differs from the default options.
		SignOptions options = new SignOptions();
		options.setTimestamped(timestamped);
		sign(handler, options);
	}

	private static void sign(DocumentHandler handler, SignOptions options) throws Exception {
		// Runs handler.sign with the card flow on the FX thread; the dialogs it leads to are
		// awaited by the caller.
		AppHarness.onFx(() -> {
			handler.sign(options, SignatureFlow.SC);
			return null;
		});
	}

	/** Waits until the signing run of the panel has ended (its overlay is hidden). */
	private static void done(SignPanel panel) throws Exception {
		// Polls for up to 120 seconds until the overlay is hidden.
		assertNotNull(AppHarness.waitFor(() -> panel.getOverlay().isVisible() ? null : true, 120), "signing did not end");
	}

	private static Stage await(String title) throws Exception {
		// Waits up to 60 seconds for a window with this title, and fails the test if none shows.
		Stage stage = AppHarness.waitFor(() -> AppHarness.window(title), 60);
		assertNotNull(stage, "no dialog " + title);
		return stage;
	}

	private static Stage first(String... titles) {
		// Returns the window of the first title in the given order that is showing, or null, so it
		// can serve inside waitFor.
		for (String title : titles) {
			Stage stage = AppHarness.window(title);
			if (stage != null) {
				return stage;
			}
		}
		return null;
	}

	/** The validation the program runs after signing or opening: closed as a user would. */
	private static void closeValidation() throws Exception {
		AppHarness.press(await(LocalizedStrings.getString("ValidationContainer.0")), LocalizedStrings.getString("cancel"));
	}

	private static List<PasswordField> fields(Stage pin) throws Exception {
		return AppHarness.onFx(() -> {
			List<PasswordField> list = new ArrayList<>();
			for (Node node : pin.getScene().getRoot().lookupAll(".password-field")) {
				// Only enabled fields count, so a disabled field cannot shift the order of the
				// PINs.
				if (!node.isDisabled()) {
					list.add((PasswordField) node);
				}
			}
			return list;
		});
	}

	/** Types the PINs into the enabled fields in order and presses OK. */
	private static void enter(Stage pin, String... pins) throws Exception {
		List<PasswordField> fields = fields(pin);
		// The number of PINs must match the enabled fields; each is typed in order before pressing
		// the control of key PasswordDialog.8.
		assertEquals(pins.length, fields.size());
		AppHarness.onFx(() -> {
			for (int i = 0; i < pins.length; i++) {
				fields.get(i).setText(pins[i]);
			}
			return null;
		});
		AppHarness.press(pin, LocalizedStrings.getString("PasswordDialog.8"));
	}

	private static CryptoToken signToken() {
		// The signing token is the available token whose label contains "(PIN 2)"; if there is
		// none, the test fails with an exception.
		for (CryptoToken token : TokenManager.getInstance().getAvailableTokens(true)) {
			if (token.getTokenLabel().contains("(PIN 2)")) {
				return token;
			}
		}
		throw new IllegalStateException("no signing token");
	}

	private static List<String> texts(Parent root) {
		List<String> texts = new ArrayList<>();
		// Collects the non-null texts of Labeled nodes only, for example button and label texts.
		for (Node node : root.lookupAll("*")) {
			if (node instanceof Labeled && ((Labeled) node).getText() != null) {
				texts.add(((Labeled) node).getText());
			}
		}
		return texts;
	}

	private static AppFrame open(File file) throws Exception {
		AppHarness.onFx(() -> {
			// Opens the file as a command-line argument would, then waits up to 60 seconds for a
			// frame, found by that file, that holds a loaded document.
			CommandLineFileHandler.handleArguments(null, null, List.of(file));
			return null;
		});
		AppFrame frame = AppHarness.waitFor(() -> {
			AppFrame f = AppFrame.findByFile(file);
			return f != null && f.getContent().getDocumentController().getDocument() != null ? f : null;
		}, 60);
		assertNotNull(frame, "no window for " + file);
		return frame;
	}

	private static void close(AppFrame frame) throws Exception {
		// closeFrame(false) must return true, or the test fails.
		assertTrue(AppHarness.onFx(() -> frame.closeFrame(false)), "the window did not close");
	}

	private static void discard(AppFrame frame) throws Exception {
		AppHarness.onFx(() -> {
			// Clearing the modified flag first lets the frame close without asking and drops the
			// new signatures.
			handler(frame).setModified(false);
			return frame.closeFrame(false);
		});
	}
}
