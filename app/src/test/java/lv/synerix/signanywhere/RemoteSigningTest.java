package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignOptions;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.flow.SignatureFlow;
import standin.PkiServer;
import standin.TxService;

/**
 * Remote signing (TX, TX_QSEALC, TX_EIDSCAN) in the started program, against the service stand-in
 * (standin.TxService) with the test CA and card of stubs/make-test-card.sh; the browser window's
 * pages are filled and submitted as a user does.
 */
class RemoteSigningTest {

	/**
	 * Typed into both the login page and the consent page.
	 */
	private static final String USER = "tester";
	private static final String PASSWORD = "test1234";

	/**
	 * Temporary directory the script fills; its ca, card and trust subdirectories are read
	 * afterwards.
	 */
	private static Path pki;
	private static PkiServer pkiServer;
	/**
	 * Started with empty options; tests that need other service behaviour start and stop their own
	 * instance.
	 */
	private static TxService service;
	/** The last page submitted, so that the next one is awaited rather than the same again. */
	private static Object lastPage;

	/**
	 * Per-test directory holding a.txt or the batch PDFs, together with the signed "_1" copies the
	 * batch writes beside them.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void services() throws Exception {
		AppHarness.start();
		pki = Files.createTempDirectory("tx-pki");
		// A free loopback port is found by binding port 0 and closing the socket. The same number
		// goes to the script and to PkiServer.start, so both use one port.
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Process script = new ProcessBuilder("bash", script().toString(), pki.toString(), String.valueOf(port))
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the script; on a non-zero
		// exit the output becomes the assertion message.
		String out = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, script.waitFor(), out);
		pkiServer = new PkiServer(pki.resolve("ca").toFile());
		pkiServer.start(port);
		// Port 0 is passed here; the address actually used is read back later through getHost.
		service = TxService.start(pki.resolve("ca").toFile(), 0, new Properties());
		// Makes the program read card and trust material from the script's output.
		ConfigManager.setProperty("card.dir", pki.resolve("card").toString());
		ConfigManager.setProperty("trust.dir", pki.resolve("trust").toString());
		// The browser window trusts the JVM's default trust store: here the test CA's (what
		// -Djavax.net.ssl.trustStore gives a user).
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(pki.resolve("ca/tx-trust.p12"))) {
			trust.load(in, "changeit".toCharArray());
		}
		// The trust managers hold only the entries of tx-trust.p12.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		// Replaces the default context for the whole JVM, so default TLS connections, including
		// get() below, check servers against that store.
		SSLContext.setDefault(ctx);
		// HttpsURLConnection keeps its own default factory, so it is set separately.
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	}

	@AfterAll
	static void stop() {
		// Null checks cover a setup that failed before these were started.
		if (service != null) {
			service.stop();
		}
		if (pkiServer != null) {
			pkiServer.stop();
		}
	}

	@Test
	void mobileIdSignatureFromServiceIdentityIsAddedAndValidates() throws Exception {
		use(service);
		SignableDoc doc = signNewContainer(SignatureFlow.TX);
		// Each flow opens its browser window under its own title (TxBrowserDialog.0, .2 or .3),
		// and that title is how script() finds the window.
		String title = LocalizedStrings.getString("TxBrowserDialog.0");
		submitLogin(title);
		submitConsent(title);
		signed(doc);
		assertEquals("Anna Testa", doc.getSignatures().get(0).getCertificateCommonName());
	}

	@Test
	void eSealAsksWhichSealThenSealsWithIt() throws Exception {
		use(service);
		SignableDoc doc = signNewContainer(SignatureFlow.TX_QSEALC);
		String title = LocalizedStrings.getString("TxBrowserDialog.2");
		submitLogin(title);
		// In the e-seal flow the seal choice comes between login and consent.
		chooseSeal("Test Organisation 2");
		submitConsent(title);
		signed(doc);
		assertEquals("Test Organisation 2 e-seal", doc.getSignatures().get(0).getCertificateCommonName());
	}

	@Test
	void eidScanShowsSecurityCodeUntilDeviceApprovesIt() throws Exception {
		// A separate service with the device.delay option, so the shared service keeps its options
		// for the other tests.
		TxService device = TxService.start(pki.resolve("ca").toFile(), 0, options("device.delay", "-1"));
		try {
			use(device);
			SignableDoc doc = signNewContainer(SignatureFlow.TX_EIDSCAN);
			String title = LocalizedStrings.getString("TxBrowserDialog.3");
			submitLogin(title);
			submitConsent(title);
			Stage codeDialog = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("SecurityCodeContainer.1")), 60);
			assertNotNull(codeDialog, "no security code shown");
			// The dialog's texts are captured before the device approves the code.
			String shown = AppHarness.onFx(() -> texts(codeDialog.getScene().getRoot()));
			// the user's device lists the same code and approves it
			String devicePage = get("https://" + device.getHost() + "/device");
			// Group 1 is the four-digit code listed on the device page, and group 2 is the
			// approval link's href.
			Matcher m = Pattern.compile("Code <b>(\\d{4})</b> <a href='([^']*)'").matcher(devicePage);
			assertTrue(m.find(), devicePage);
			assertTrue(shown.contains(m.group(1)), shown + " / " + m.group(1));
			get("https://" + device.getHost() + m.group(2).replace("&amp;", "&"));
			signed(doc);
			// Once the signature is in, no window with the security code title may remain.
			assertNull(AppHarness.onFx(() -> AppHarness.window(LocalizedStrings.getString("SecurityCodeContainer.1"))));
		} finally {
			device.stop();
		}
	}

	@Test
	void mobileEidLoginSignsChallengeWithCardAndLoginGoesOn() throws Exception {
		use(service);
		SignableDoc doc = signNewContainer(SignatureFlow.TX_QSEALC);
		String title = LocalizedStrings.getString("TxBrowserDialog.2");
		// Instead of typing credentials, the login page's card button is clicked, which is
		// expected to bring up the PIN dialog.
		script(title, "card", "document.getElementById('card').click()");
		Stage pin = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("PasswordDialog.0")), 60);
		assertNotNull(pin, "the card's PIN is not asked");
		AppHarness.onFx(() -> {
			((PasswordField) pin.getScene().getRoot().lookup(".password-field")).setText("1234");
			return null;
		});
		// Pressing the dialog's confirm button hands the PIN to the card.
		AppHarness.press(pin, LocalizedStrings.getString("PasswordDialog.8"));
		// the service accepted the card's answer: the login goes on to the seal choice
		chooseSeal("Test Organisation 1");
		submitConsent(title);
		signed(doc);
	}

	@Test
	void cancelAtLoginPageAddsNoSignatureAndShowsNoError() throws Exception {
		use(service);
		SignableDoc doc = signNewContainer(SignatureFlow.TX);
		String title = LocalizedStrings.getString("TxBrowserDialog.0");
		script(title, "cancel", "document.getElementById('cancel').click()");
		// The lambda yields true once no window has this title and null while one does, because
		// waitFor is always given lambdas that return null while they keep waiting.
		assertNotNull(AppHarness.waitFor(() -> AppHarness.window(title) == null ? true : null, 60), "the window stays open");
		// Waiting for the task to end first means an error dialog raised late would already be
		// open for the next check.
		done();
		assertNull(AppHarness.onFx(() -> AppHarness.window(LocalizedStrings.getString("error"))));
		assertEquals(0, doc.getSignatureCount());
	}

	@Test
	void refusedTokenShowsServiceErrorAndAddsNothing() throws Exception {
		// A service with code.lifetime set, so the login's code is expected to be refused.
		TxService expiring = TxService.start(pki.resolve("ca").toFile(), 0, options("code.lifetime", "0"));
		try {
			use(expiring);
			SignableDoc doc = signNewContainer(SignatureFlow.TX);
			submitLogin(LocalizedStrings.getString("TxBrowserDialog.0"));
			// Presses the error dialog's MessageDialog.11 button and returns the text the dialog
			// showed.
			String error = answer(LocalizedStrings.getString("error"), LocalizedStrings.getString("MessageDialog.11"));
			assertNotNull(error, "no error shown");
			assertTrue(error.contains(LocalizedStrings.getString("ErrorReport.24")), error);
			done();
			assertEquals(0, doc.getSignatureCount());
		} finally {
			expiring.stop();
		}
	}

	@Test
	void deviceSigningTimeoutShowsEidScanMessage() throws Exception {
		// device.timeout is set along with device.delay so that the eID scan step ends in a
		// timeout.
		TxService slow = TxService.start(pki.resolve("ca").toFile(), 0, options("device.delay", "-1", "device.timeout", "2"));
		try {
			use(slow);
			SignableDoc doc = signNewContainer(SignatureFlow.TX_EIDSCAN);
			String title = LocalizedStrings.getString("TxBrowserDialog.3");
			submitLogin(title);
			submitConsent(title);
			// The timeout message appears under the program's own title, not under the error
			// title.
			String message = answer(SignAnywhere.getTitle(), LocalizedStrings.getString("MessageDialog.11"));
			assertNotNull(message, "no message");
			assertTrue(message.contains(LocalizedStrings.getString("TxKeyAccessoreIDScan.0")), message);
			done();
			assertEquals(0, doc.getSignatureCount());
		} finally {
			slow.stop();
		}
	}

	@Test
	void batchOfPdfsIsSignedWithOneConsent() throws Exception {
		use(service);
		List<File> pdfs = new ArrayList<>();
		for (String name : List.of("a.pdf", "b.pdf", "c.pdf")) {
			pdfs.add(pdf(name));
		}
		AppHarness.onFx(() -> {
			// Runs on the FX thread as a command-line "-batch" call would, which is expected to
			// open a batch window.
			CommandLineFileHandler.handleArguments(null, "-batch", pdfs);
			return null;
		});
		AppFrame frame = AppHarness.waitFor(() -> AppFrame.getFrames().stream()
				.filter(f -> f.getStage().getTitle().contains(LocalizedStrings.getString("BatchPanel.9")))
				.findFirst().orElse(null), 60);
		// On failure, the message lists every open window title.
		assertNotNull(frame, "no batch window: " + AppHarness.onFx(() -> AppFrame.getFrames().stream()
				.map(f -> f.getStage().getTitle()).collect(java.util.stream.Collectors.toList())));
		AppHarness.onFx(() -> {
			for (Node node : frame.getContent().lookupAll(".radio-button")) {
				// Fires the radio button labelled BatchPanel.5 before signing starts.
				if (LocalizedStrings.getString("BatchPanel.5").equals(((RadioButton) node).getText())) {
					((RadioButton) node).fire();
				}
			}
			// the Mobile app button; the batch runs in a nested event loop
			Platform.runLater(() -> frame.getContent().sign(false, SignatureFlow.TX));
			return null;
		});
		String title = LocalizedStrings.getString("TxBrowserDialog.0");
		submitLogin(title);
		submitConsent(title);
		// Each input's signed copy is named with "_1" and placed beside it, for example a.pdf
		// becomes a_1.pdf.
		for (String name : List.of("a_1.pdf", "b_1.pdf", "c_1.pdf")) {
			File signed = dir.resolve(name).toFile();
			assertNotNull(AppHarness.waitFor(() -> signed.isFile() ? true : null, 60), "not signed: " + name);
		}
		for (String name : List.of("a_1.pdf", "b_1.pdf", "c_1.pdf")) {
			// A file can exist before it is fully written, so opening is retried until it parses.
			PdfSignableDocument signed = AppHarness.waitFor(() -> {
				try {
					return PdfSignableDocument.open(dir.resolve(name).toFile());
				} catch (Exception stillWriting) {
					return null;
				}
			}, 30);
			assertEquals(1, signed.getSignatureCount(), name);
			assertEquals("Anna Testa", signed.getSignatures().get(0).getCertificateCommonName());
			assertPassed(signed.validate(true).validate(null));
		}
		// closeFrame(false) must report true for the batch window.
		assertTrue(AppHarness.onFx(() -> frame.closeFrame(false)));
	}

	// helpers

	private static void assertPassed(ValidationResult result) {
		// The message is built through a supplier, so the result tree is described only when the
		// check fails.
		assertEquals(ValidationStatus.PASSED, result.getStatus(), () -> describe(result, ""));
	}

	/**
	 * Recurses depth-first, adding two spaces per level; a result with one sub-result gives two
	 * lines, the second indented by two more spaces.
	 */
	private static String describe(ValidationResult result, String indent) {
		StringBuilder sb = new StringBuilder(indent + result.getType() + " " + result.getStatus() + " "
				+ result.getReasons() + "\n");
		for (ValidationResult sub : result.getResults()) {
			sb.append(describe(sub, indent + "  "));
		}
		return sb.toString();
	}

	/**
	 * Waits for the validation the program runs on the document once the signature is added, closes
	 * it, and checks that it passed and the signature carries a time-stamp.
	 */
	private static void signed(SignableDoc doc) throws Exception {
		Stage dialog = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("ValidationContainer.0")), 60);
		assertNotNull(dialog, "no signature added");
		String passed = LocalizedStrings.getString("ValidationMessages.20");
		// The dialog may show before validation finishes, so its texts are polled until the passed
		// message appears.
		assertNotNull(AppHarness.waitFor(() -> texts(dialog.getScene().getRoot()).contains(passed) ? true : null, 60),
				() -> "not passed: " + texts(dialog.getScene().getRoot()));
		// The dialog is closed before the checks, so it does not stay open for the next test.
		AppHarness.press(dialog, LocalizedStrings.getString("cancel"));
		assertEquals(1, doc.getSignatureCount());
		assertTrue(doc.getSignatures().get(0).hasTimeStamp(), "no time-stamp");
	}

	/** Waits until the first window's signing task has ended (its busy overlay is gone). */
	private static void done() throws Exception {
		// start() is called again here to reach the first window; the same window serves every
		// test.
		SignPanel panel = AppHarness.start().getContent();
		// Inverted mapping: this yields true only once the overlay is hidden.
		assertNotNull(AppHarness.waitFor(() -> panel.getOverlay().isVisible() ? null : true, 60), "still signing");
	}

	/** The program's settings for the service: the txHost preference and the time-stamp address. */
	private static void use(TxService s) {
		// Stored in the user preferences, so the value persists beyond this test run.
		Preferences.userRoot().node("lv/synerix/signanywhere").put("txHost", s.getHost());
		ConfigManager.setProperty("tsp.responder.url", s.getTimeStampUrl());
	}

	private static Properties options(String... pairs) {
		Properties p = new Properties();
		// Arguments are read as key, value pairs; an odd count fails on the last key with an index
		// exception.
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	private static Path script() {
		// Walks up from the working directory until stubs/make-test-card.sh is found. If the root
		// is reached without finding it, d is null and the assertion fails.
		Path d = Path.of("").toAbsolutePath();
		while (d != null && !Files.isRegularFile(d.resolve("stubs/make-test-card.sh"))) {
			d = d.getParent();
		}
		assertNotNull(d, "no stubs/make-test-card.sh");
		return d.resolve("stubs/make-test-card.sh");
	}

	/** A new container in the first window holding one file, then the sign action of the flow (timestamped). */
	private SignableDoc signNewContainer(SignatureFlow flow) throws Exception {
		// Each call overwrites a.txt in this test's directory.
		File a = Files.writeString(dir.resolve("a.txt"), "to be signed").toFile();
		DocumentHandler handler = AppHarness.start().getContent().getDocumentController();
		return AppHarness.onFx(() -> {
			// The current container is marked unmodified before openDocument(null) replaces it
			// with a new one.
			handler.setModified(false);
			handler.openDocument(null);
			handler.openFiles(List.of(a));
			SigningActions.signDocuments(handler, false);
			SignOptions options = new SignOptions();
			options.setTimestamped(true);
			// Timestamping is requested here because signed() later checks hasTimeStamp.
			handler.sign(options, flow);
			return handler.getDocument();
		});
	}

	private File pdf(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		// An empty document with one blank page is enough to be signed.
		try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
			d.addPage(new org.apache.pdfbox.pdmodel.PDPage());
			d.save(file);
		}
		return file;
	}

	/**
	 * Identical script to submitConsent; only the element awaited, "login" or "consent", tells the
	 * two pages apart.
	 */
	private static void submitLogin(String title) throws Exception {
		script(title, "login", "document.getElementById('user').value='" + USER + "';"
				+ "document.getElementById('password').value='" + PASSWORD + "';"
				+ "document.getElementById('submit').click()");
	}

	private static void submitConsent(String title) throws Exception {
		script(title, "consent", "document.getElementById('user').value='" + USER + "';"
				+ "document.getElementById('password').value='" + PASSWORD + "';"
				+ "document.getElementById('submit').click()");
	}

	/**
	 * Waits for a new page holding the element in the browser window with this title (a login page,
	 * or with element "consent" a signing consent page), then runs the user's action on it.
	 */
	private static void script(String title, String element, String action) throws Exception {
		// The engine is returned only when four things hold: the page has finished loading, it is
		// not lastPage, it holds the element, and it has a "consent" element exactly when
		// "consent" was asked for. For example, with element "login", a page that carries both
		// "login" and "consent" is skipped.
		WebEngine engine = AppHarness.waitFor(() -> {
			Stage stage = AppHarness.window(title);
			WebView view = stage != null ? (WebView) stage.getScene().getRoot().lookup(".web-view") : null;
			if (view == null || view.getEngine().getLoadWorker().getState() != Worker.State.SUCCEEDED) {
				return null;
			}
			org.w3c.dom.Document page = view.getEngine().getDocument();
			boolean consent = page != null && page.getElementById("consent") != null;
			return page != null && page != lastPage && page.getElementById(element) != null
					&& (consent == "consent".equals(element)) ? view.getEngine() : null;
		}, 60);
		assertNotNull(engine, "no page with " + element + " in " + title);
		AppHarness.onFx(() -> {
			// Set on the FX thread before the action runs, so the next wait skips this page even
			// while it is still shown.
			lastPage = engine.getDocument();
			return engine.executeScript(action);
		});
	}

	private static void chooseSeal(String name) throws Exception {
		Stage chooser = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("QsealCListContainer.1")), 60);
		assertNotNull(chooser, "no seal choice");
		AppHarness.onFx(() -> {
			@SuppressWarnings("unchecked")
			TableView<Map.Entry<String, String>> table = (TableView<Map.Entry<String, String>>) chooser.getScene()
					.getRoot().lookup(".table-view");
			// Exactly two seals must be offered.
			assertEquals(2, table.getItems().size());
			// Selects every entry whose value contains the name.
			table.getItems().stream().filter(e -> e.getValue().contains(name)).forEach(e -> table.getSelectionModel().select(e));
			return null;
		});
		// Confirms the choice with the WizardDialog.0 button.
		AppHarness.press(chooser, LocalizedStrings.getString("WizardDialog.0"));
	}

	/** Presses the button of the next dialog with this title and gives the texts it showed, or null. */
	private static String answer(String title, String button) throws Exception {
		// Returns null when no such window appears within the wait; the texts are read before the
		// press.
		Stage stage = AppHarness.waitFor(() -> AppHarness.window(title), 60);
		if (stage == null) {
			return null;
		}
		String text = AppHarness.onFx(() -> texts(stage.getScene().getRoot()));
		AppHarness.press(stage, button);
		return text;
	}

	/**
	 * Depth-first: each Labeled, Text or TextInputControl adds its text as one line. A Labeled is
	 * also a Parent, so text from its own child nodes may appear twice; the contains checks are
	 * not affected.
	 */
	private static String texts(Node node) {
		StringBuilder sb = new StringBuilder();
		if (node instanceof Labeled) {
			sb.append(((Labeled) node).getText()).append('\n');
		} else if (node instanceof javafx.scene.text.Text) {
			sb.append(((javafx.scene.text.Text) node).getText()).append('\n');
		} else if (node instanceof javafx.scene.control.TextInputControl) {
			sb.append(((javafx.scene.control.TextInputControl) node).getText()).append('\n');
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				sb.append(texts(child));
			}
		}
		return sb.toString();
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
