/*
 * Runs signature validation through the started program. Setup runs a shell script that makes a
 * software card and test PKI, and starts PkiServer on a port reserved beforehand. It points the
 * card, trust and time-stamp settings at them, then signs a new eDoc 2.0 container that later
 * tests reopen. Each test drives the program on the FX thread through later() or AppHarness.onFx()
 * and polls for its windows with AppHarness.waitFor(). It reads status labels, report trees and
 * text fields, and answers with the buttons a user presses. Signing runs beside a separate thread
 * that fills in the PIN window. The panel, handler, PKI and signed container are shared, and
 * closeWindows() returns to the main window after each test.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.eparaksts.validation.ValidationType;
import lv.synerix.signable.SignOptions;
import lv.synerix.signanywhere.flow.SignatureFlow;
import standin.MakeEdoc;
import standin.PkiServer;

/**
 * Validation jobs in the started program: documents signed through its own smart-card path (the
 * software card and test CA of stubs/make-test-card.sh, time-stamps and OCSP from standin.PkiServer),
 * opened and validated through DocumentHandler, SignPanel and SignatureValidationState, answered in
 * their windows as a user does.
 */
class ValidationTest {

	/**
	 * Entered by answerPin(): PIN1 goes into the first password field, and PIN2 into the second
	 * when the window has one.
	 */
	private static final String PIN1 = "1234";
	private static final String PIN2 = "123456";

	/**
	 * Holds the PKI files the script writes and every document the tests create.
	 */
	private static Path dir;
	private static PkiServer pki;
	private static SignPanel panel;
	/**
	 * The document controller of the started panel, used to open, sign and save files.
	 */
	private static DocumentHandler handler;
	/** An eDoc 2.0 container holding doc.txt, signed by the test card (signature S0). */
	private static File signedEdoc;

	@BeforeAll
	static void signContainer() throws Exception {
		panel = AppHarness.start().getContent();
		handler = panel.getDocumentController();
		dir = Files.createTempDirectory("validation");
		int port;
		// Binding to port 0 on loopback reserves a free port number. The socket is closed before
		// the server starts, so pki.start can bind the same port that the script and the tsa URL
		// were given.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Process script = new ProcessBuilder("bash", stubs("make-test-card.sh").toString(), dir.resolve("pki").toString(),
				String.valueOf(port)).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the script cannot stall on a full pipe;
		// it also serves as the failure message.
		String out = new String(script.getInputStream().readAllBytes());
		assertEquals(0, script.waitFor(), out);
		pki = new PkiServer(dir.resolve("pki/ca").toFile());
		pki.start(port);
		ConfigManager.setProperty("card.dir", dir.resolve("pki/card").toString());
		ConfigManager.setProperty("trust.dir", dir.resolve("pki/trust").toString());
		ConfigManager.setProperty("tsp.responder.url", "http://127.0.0.1:" + port + "/tsa");
		// The accessor is reset on the FX thread only after card.dir, trust.dir and the time-stamp
		// URL are set.
		AppHarness.onFx(() -> {
			panel.createAccessor(null).reset();
			return null;
		});

		newContainer("doc.txt");
		// The first signature on a fresh container must validate as PASSED. With a null
		// confirmText, no save prompt is expected and no extra button is checked.
		assertEquals(validationText(ValidationStatus.PASSED), signAndClose(null));
		signedEdoc = dir.resolve("signed.edoc").toFile();
		AppHarness.onFx(() -> {
			// The file is saved on the FX thread; its non-empty length below confirms the write.
			handler.saveFile(signedEdoc);
			return null;
		});
		assertTrue(signedEdoc.length() > 0);
	}

	/** Closes the windows a failed test may leave open, so that the next test starts from the main window. */
	@AfterEach
	void closeWindows() throws Exception {
		AppHarness.onFx(() -> {
			// Iterates over a copy, because closing a stage changes the live list
			// Window.getWindows() returns.
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window != panel.getStage() && window instanceof Stage) {
					((Stage) window).close();
				}
			}
			return null;
		});
	}

	@AfterAll
	static void stopServer() {
		// pki stays null when setup failed before the server was created.
		if (pki != null) {
			pki.stop();
		}
	}

	/** Opening a signed container validates it; the list and summary show the result. */
	@Test
	void signedContainerIsValidatedOnOpen() throws Exception {
		assertEquals(validationText(ValidationStatus.PASSED), open(signedEdoc));
		// The accepted icon may appear after the validation window closes, so it is polled for
		// with a limit of 10.
		ImageView icon = AppHarness.waitFor(() -> statusIcon(SignatureItem.SIGN_ACCEPTED_IMAGE), 10);
		assertNotNull(icon, "accepted icon in the signature list");
		// The summary text fields, in scene order, are the signer's name, the qualification text,
		// and a date that DateFormats.DATE must be able to parse.
		List<String> summary = AppHarness.onFx(() -> texts(panel.getStage().getScene().lookup("#SA_SignatureProperties")));
		assertEquals("Anna Testa", summary.get(0));
		assertEquals(ValidationTexts.qualificationText(panel.getSignatureController().getSignatureResult("S0")),
				summary.get(1));
		assertTrue(summary.get(1).contains("AdES"), summary.toString());
		assertNotNull(DateFormats.DATE.parse(summary.get(2)), summary.toString());
	}

	/** Validate offers the cached result; Validate again shows the result, Details the report. */
	@Test
	void validateOnDemandShowsResultAndReport() throws Exception {
		open(signedEdoc);
		// validateSignatures waits on windows of its own, so it runs as a task on the FX thread
		// while the test thread answers them. get() at the end rethrows anything it threw.
		FutureTask<Void> validate = later(() -> {
			panel.validateSignatures();
			return null;
		});
		// A window offering the cached result comes first; pressing its AppPanel.11 button leads
		// on to the validation window.
		Stage cached = AppHarness.waitFor(() -> stageWithButton(LocalizedStrings.getString("AppPanel.11")), 20);
		AppHarness.press(cached, LocalizedStrings.getString("AppPanel.11"));
		Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 30);
		// Validation on demand must not show the continue button, which only the check before
		// signing offers.
		assertFalse(AppHarness.onFx(() -> visible(window, LocalizedStrings.getString("continue"))));
		List<String> report = report(window);
		// In the report, the signature entry carries its id as a suffix, for example the SIGNATURE
		// type message followed by " (S0)".
		assertTrue(report.contains(ValidationTexts.typeMessage(ValidationType.SIGNATURE) + " (S0)"), report.toString());
		assertTrue(report.contains(ValidationTexts.typeMessage(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_STATUS)),
				report.toString());
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		validate.get(30, TimeUnit.SECONDS);
	}

	/** A signed PDF passes and offers the PDF reader; its details dialog opens. */
	@Test
	void signedPdfPassesWithReaderButton() throws Exception {
		File pdf = dir.resolve("doc.pdf").toFile();
		// A one-page blank PDF, saved before being opened like any other file.
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(pdf);
		}
		AppHarness.onFx(() -> {
			handler.setModified(false);
			handler.openFile(pdf);
			return null;
		});
		// Signing a PDF modifies it, so a save prompt (AppPanel.20) is expected, and the
		// validation window must show the AppPanel.8 button.
		String result = signAndClose(LocalizedStrings.getString("AppPanel.8"));
		assertEquals(validationText(ValidationStatus.PASSED), result);
		String sigId = AppHarness.onFx(() -> handler.getDocument().getSignatures().get(0).getSignatureId());
		// The status is read by the signature id taken from the document and polled until it is
		// set.
		assertEquals(ValidationStatus.PASSED, AppHarness.waitFor(() -> panel.getSignatureController().getStatus(sigId), 10));
		FutureTask<Void> details = later(() -> {
			panel.showSignatureDetails(sigId);
			return null;
		});
		Stage dialog = AppHarness.waitFor(() -> stageWithButton(LocalizedStrings.getString("EDocSignatureContainer.2")), 20);
		assertTrue(AppHarness.onFx(() -> texts(dialog.getScene().getRoot())).contains("Anna Testa"));
		AppHarness.press(dialog, LocalizedStrings.getString("close"));
		details.get(30, TimeUnit.SECONDS);
	}

	/**
	 * EDOC 1.x: a signature by an untrusted self-signed key fails on its certificate chain,
	 * the card's signature added to the same document passes; the details dialog names the signer.
	 */
	@Test
	void edocSignaturesAreCheckedOneByOne() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "first").toFile();
		File edoc = dir.resolve("one.edoc").toFile();
		// MakeEdoc signs a.txt into one.edoc with a key that no trusted CA issued.
		MakeEdoc.main(new String[] { "-sign", edoc.getPath(), a.getPath() });
		FutureTask<Void> opening = later(() -> {
			handler.setModified(false);
			handler.openFile(edoc);
			return null;
		});
		Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 30);
		// The status label joins two localized texts with ": ".
		assertEquals(LocalizedStrings.getString("EDOCValidatorContainer.39") + ": "
				+ LocalizedStrings.getString("EDOCValidatorContainer.37"), statusText(window));
		List<String> report = report(window);
		int chain = report.indexOf(LocalizedStrings.getString("EDOCValidatorContainer.19"));
		// The entry after the chain item must start with "no trusted path". chain > 0 also rules
		// out -1, the value indexOf returns when the item is missing.
		assertTrue(chain > 0 && report.get(chain + 1).startsWith("no trusted path"), report.toString());
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		opening.get(30, TimeUnit.SECONDS);

		FutureTask<Void> signing = later(() -> {
			// Adds the card's signature to the same document; answerPin() serves the PIN window on
			// another thread meanwhile.
			handler.sign(options(), SignatureFlow.SC);
			return null;
		});
		Thread pin = answerPin();
		window = AppHarness.waitFor(ValidationTest::validationWindow, 60);
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		signing.get(30, TimeUnit.SECONDS);
		pin.join();
		SignatureValidationState state = panel.getSignatureController();
		// The new signature S1 passes while the self-signed S0 stays FAILED, so each signature
		// gets its own result.
		assertEquals(ValidationStatus.PASSED, AppHarness.waitFor(() -> state.getStatus("S1"), 10));
		assertEquals(ValidationStatus.FAILED, state.getStatus("S0"));

		FutureTask<Void> details = later(() -> {
			panel.showSignatureDetails("S1");
			return null;
		});
		Stage dialog = AppHarness.waitFor(() -> stageWithButton(LocalizedStrings.getString("EDocSignatureContainer.2")), 20);
		assertTrue(AppHarness.onFx(() -> texts(dialog.getScene().getRoot())).contains("Anna Testa"));
		AppHarness.press(dialog, LocalizedStrings.getString("close"));
		details.get(30, TimeUnit.SECONDS);
	}

	/** A data file changed after signing fails, and the report names the reference check. */
	@Test
	void tamperedContainerFailsOnItsDataReference() throws Exception {
		File tampered = dir.resolve("tampered.edoc").toFile();
		// Copies the signed container entry by entry, swapping only the content of doc.txt. "hello
		// World" differs from the signed "hello world" in a single letter.
		try (ZipFile zip = new ZipFile(signedEdoc); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				byte[] data = zip.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("doc.txt")) {
					data = "hello World".getBytes();
				}
				ZipEntry copy = new ZipEntry(entry.getName());
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream rejects it; DEFLATED entries have these computed as they are
				// written.
				if (entry.getMethod() == ZipEntry.STORED) {
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(data.length);
					CRC32 crc = new CRC32();
					crc.update(data);
					copy.setCrc(crc.getValue());
				}
				out.putNextEntry(copy);
				out.write(data);
				out.closeEntry();
			}
		}
		assertEquals(validationText(ValidationStatus.FAILED), open(tampered));
		SignatureValidationResult result = panel.getSignatureController().getSignatureResult("S0");
		ValidationResult references = find(result, ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES);
		assertEquals(ValidationStatus.FAILED, references.getStatus());
		// Only the reference check fails, naming the changed file. The signature value still
		// passes because the signed data itself was not altered.
		assertEquals(List.of("data file changed: doc.txt"), references.getReasons());
		assertEquals(ValidationStatus.PASSED, find(result, ValidationType.SIGNATURE_VALUE).getStatus());
		// The signature list must switch to the deleted-image icon within 10.
		assertNotNull(AppHarness.waitFor(() -> statusIcon(SignatureItem.SIGN_DELETED_IMAGE), 10));
	}

	/**
	 * Without the test CA among the trusted ones the chain is not checked: the result is UNCHECKED;
	 * before signing such a result offers Continue, which lets signing go on, and Cancel stops it.
	 */
	@Test
	void untrustedCertificateIsUncheckedAndMayContinue() throws Exception {
		// An empty trust directory leaves the test CA untrusted. The finally block restores the
		// real one, so later tests still see the CA.
		ConfigManager.setProperty("trust.dir", Files.createDirectories(dir.resolve("no-trust")).toString());
		try {
			// The status becomes ValidationContainer.3 itself, not a status formatted into
			// ValidationContainer.2.
			assertEquals(LocalizedStrings.getString("ValidationContainer.3"), open(signedEdoc));
			SignatureValidationResult result = panel.getSignatureController().getSignatureResult("S0");
			assertEquals(ValidationStatus.UNCHECKED,
					find(result, ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN).getStatus());

			for (String button : new String[] { "continue", "cancel" }) {
				// validateDocument(true, false) is the check before signing. Its result must be
				// true after continue and false after cancel, and both buttons are tried in turn.
				FutureTask<Boolean> confirm = later(() -> panel.getSignatureController().validateDocument(true, false));
				Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 30);
				assertEquals(LocalizedStrings.getString("ValidationContainer.3"), statusText(window));
				assertTrue(AppHarness.onFx(() -> visible(window, LocalizedStrings.getString("continue"))));
				AppHarness.press(window, LocalizedStrings.getString(button));
				assertEquals("continue".equals(button), confirm.get(30, TimeUnit.SECONDS), button);
			}
		} finally {
			ConfigManager.setProperty("trust.dir", dir.resolve("pki/trust").toString());
		}
	}

	/**
	 * An unsigned container fails on demand for having no signatures, while the check before
	 * signing lets it pass.
	 */
	@Test
	void unsignedContainerFailsOnDemandButPassesBeforeSigning() throws Exception {
		newContainer("unsigned.txt");
		FutureTask<Void> validate = later(() -> {
			panel.validateSignatures();
			return null;
		});
		Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 30);
		assertEquals(validationText(ValidationStatus.FAILED), statusText(window));
		List<String> report = report(window);
		int count = report.indexOf(ValidationTexts.typeMessage(ValidationType.STRUCTURE_SIGNATURE_COUNT));
		// In the report, the entry after the signature-count item gives the reason.
		assertEquals("the container has no signatures", report.get(count + 1));
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		validate.get(30, TimeUnit.SECONDS);

		// The same container passes the check before signing, and pressing cancel still yields
		// true.
		FutureTask<Boolean> confirm = later(() -> panel.getSignatureController().validateDocument(true, false));
		window = AppHarness.waitFor(ValidationTest::validationWindow, 30);
		assertEquals(validationText(ValidationStatus.PASSED), statusText(window));
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		assertTrue(confirm.get(30, TimeUnit.SECONDS));
	}

	/** The signature details of an eDoc 2.0 signature open the certificate viewer and its filter. */
	@Test
	void signatureDetailsOpenCertificateViewer() throws Exception {
		open(signedEdoc);
		FutureTask<Void> details = later(() -> {
			panel.showSignatureDetails("S0");
			return null;
		});
		Stage dialog = AppHarness.waitFor(() -> stageWithButton(LocalizedStrings.getString("EDocSignatureContainer.2")), 20);
		List<String> fields = AppHarness.onFx(() -> texts(dialog.getScene().getRoot()));
		assertTrue(fields.contains(ValidationTexts.qualificationText(panel.getSignatureController().getSignatureResult("S0"))),
				fields.toString());
		// The button opens the viewer and waits for it, so it is fired from a later FX event
		// instead of inside onFx.
		pressLater(dialog, LocalizedStrings.getString("EDocSignatureContainer.2"));
		Stage viewer = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("CertificateContainer.0")), 20);
		List<String> general = AppHarness.onFx(() -> texts(viewer.getScene().getRoot()));
		assertTrue(general.contains("Anna Testa") && general.stream().anyMatch(t -> t.startsWith("Test CA")),
				general.toString());

		// Filter values are matched as numbers: 0xF must show at least the four listed fields, 0x4
		// exactly Key Usage, and 0x8 exactly the two thumbprint rows.
		List<String> all = fieldsShown(viewer, 0xF);
		assertTrue(all.containsAll(List.of("Version", "Subject", "Key Usage", "Thumbprint")), all.toString());
		assertEquals(List.of("Key Usage"), fieldsShown(viewer, 0x4));
		assertEquals(List.of("Thumbprint algorithm", "Thumbprint"), fieldsShown(viewer, 0x8));
		AppHarness.press(viewer, LocalizedStrings.getString("close"));
		AppHarness.press(dialog, LocalizedStrings.getString("close"));
		details.get(30, TimeUnit.SECONDS);
	}

	// ---- helpers ----

	private static Path stubs(String name) {
		// Walks upward from user.dir until stubs/<name> exists; started in app/, it finds
		// ../stubs/make-test-card.sh. It throws after the file-system root.
		for (Path p = Path.of(System.getProperty("user.dir")).toAbsolutePath(); p != null; p = p.getParent()) {
			if (Files.exists(p.resolve("stubs").resolve(name))) {
				return p.resolve("stubs").resolve(name);
			}
		}
		throw new IllegalStateException("no stubs/" + name + " above " + System.getProperty("user.dir"));
	}

	private static <T> FutureTask<T> later(Callable<T> call) {
		// The task runs on the FX thread; the caller collects its result or exception through
		// get(). Calling get() before answering a window the call waits on would block the test
		// thread.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task;
	}

	private static SignOptions options() {
		SignOptions options = new SignOptions();
		// Time-stamped signing, which uses the tsa URL set in setup.
		options.setTimestamped(true);
		return options;
	}

	/** A new eDoc 2.0 container holding one new file, made as the start page's eDoc button does. */
	private static void newContainer(String name) throws Exception {
		File file = Files.writeString(dir.resolve(name), "hello world").toFile();
		AppHarness.onFx(() -> {
			handler.setModified(false);
			// An eDoc 2.0 container is created first, then the file is added to it.
			handler.openDocument("2.0");
			handler.openFiles(List.of(file));
			return null;
		});
	}

	/**
	 * Signs the open document with the card, entering the PINs; a modified PDF is saved when the
	 * program asks. Returns the status text of the validation that follows, after checking the
	 * window shows the button with confirmText (if given), and closes it with Cancel.
	 */
	private static String signAndClose(String confirmText) throws Exception {
		FutureTask<Void> signing = later(() -> {
			handler.sign(options(), SignatureFlow.SC);
			return null;
		});
		// The PIN thread starts right after signing is posted, since the PIN window is awaited
		// concurrently.
		Thread pin = answerPin();
		if (confirmText != null) {
			Stage save = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("AppPanel.20")), 60);
			// Saving opens further UI, so the save button is fired from a later event.
			pressLater(save, LocalizedStrings.getString("action_save.name"));
		}
		Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 60);
		assertNotNull(window, "validation window after signing");
		String text = statusText(window);
		if (confirmText != null) {
			assertTrue(AppHarness.onFx(() -> visible(window, confirmText)), confirmText);
		}
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		signing.get(30, TimeUnit.SECONDS);
		// Joining makes sure the PIN thread has finished before the next step can look for
		// windows.
		pin.join();
		return text;
	}

	/** Enters both PINs in the PIN window if it comes (the card may still be unlocked). */
	private static Thread answerPin() {
		Thread thread = new Thread(() -> {
			try {
				// If no PIN window appears within 20, the thread ends without entering anything.
				Stage stage = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("PasswordDialog.0")), 20);
				if (stage != null) {
					AppHarness.onFx(() -> {
						List<PasswordField> fields = new ArrayList<>();
						// Password fields are taken in scene order, so the first receives PIN1.
						for (Node node : stage.getScene().getRoot().lookupAll(".password-field")) {
							fields.add((PasswordField) node);
						}
						fields.get(0).setText(PIN1);
						if (fields.size() > 1) {
							fields.get(1).setText(PIN2);
						}
						return null;
					});
					AppHarness.press(stage, LocalizedStrings.getString("PasswordDialog.8"));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "PIN");
		thread.start();
		return thread;
	}

	/** Opens the file as File > Open does and returns the status text of its validation window. */
	private static String open(File file) throws Exception {
		FutureTask<Void> opening = later(() -> {
			handler.setModified(false);
			handler.openFile(file);
			return null;
		});
		// The validation window is awaited, its status read, and the window cancelled before the
		// open task is collected with get().
		Stage window = AppHarness.waitFor(ValidationTest::validationWindow, 60);
		assertNotNull(window, "validation window for " + file);
		String text = statusText(window);
		AppHarness.press(window, LocalizedStrings.getString("cancel"));
		opening.get(30, TimeUnit.SECONDS);
		return text;
	}

	private static String validationText(ValidationStatus status) {
		// For example, statusMessage(PASSED) is inserted into the ValidationContainer.2 pattern to
		// give the expected label.
		return MessageFormat.format(LocalizedStrings.getString("ValidationContainer.2"),
				ValidationTexts.statusMessage(status));
	}

	/** The validation window once its result is shown (its Details button visible). Call on the FX thread. */
	private static Stage validationWindow() {
		Stage stage = AppHarness.window(LocalizedStrings.getString("ValidationContainer.0"));
		// Returns null while the window is missing, while it still offers the cached result
		// (AppPanel.11), or before Details is visible, so waitFor keeps polling.
		if (stage == null || button(stage, LocalizedStrings.getString("AppPanel.11")) != null
				|| !visible(stage, LocalizedStrings.getString("details"))) {
			return null;
		}
		return stage;
	}

	private static String statusText(Stage window) throws Exception {
		// The first label in the window holds the status line.
		return AppHarness.onFx(() -> ((Label) window.getScene().getRoot().lookup(".label")).getText());
	}

	/** Presses Details, reads the report tree (depth first) and closes the report. */
	private static List<String> report(Stage window) throws Exception {
		// Details opens a window, so it is pressed from a later event; the report window may carry
		// either of two titles.
		pressLater(window, LocalizedStrings.getString("details"));
		Stage report = AppHarness.waitFor(() -> {
			for (String key : new String[] { "ValidationResultContainer.0", "EDocValidatorResultContainer.0" }) {
				Stage stage = AppHarness.window(LocalizedStrings.getString(key));
				if (stage != null) {
					return stage;
				}
			}
			return null;
		}, 20);
		List<String> items = AppHarness.onFx(() -> {
			List<String> list = new ArrayList<>();
			// collect adds each item before its children, giving depth-first pre-order.
			collect(((TreeView<?>) report.getScene().getRoot().lookup(".tree-view")).getRoot(), list);
			return list;
		});
		AppHarness.press(report, LocalizedStrings.getString("close"));
		return items;
	}

	private static void collect(TreeItem<?> item, List<String> list) {
		list.add(String.valueOf(item.getValue()));
		for (TreeItem<?> child : item.getChildren()) {
			collect(child, list);
		}
	}

	private static ValidationResult find(ValidationResult result, ValidationType type) {
		// Searches only the direct children of result, and returns the first of the type; a
		// missing type fails the test with an AssertionError.
		for (ValidationResult sub : result.getResults()) {
			if (sub.getType() == type) {
				return sub;
			}
		}
		throw new AssertionError("no " + type + " under " + result.getType());
	}

	/** The icon of the first signature list row if it shows this (loaded) image. Call on the FX thread. */
	private static ImageView statusIcon(Image image) {
		// A null image gives null, so waitFor keeps polling.
		if (image == null) {
			return null;
		}
		for (Node list : panel.getStage().getScene().getRoot().lookupAll(".inspector-list")) {
			// Only the first row of a non-empty signature list is inspected.
			if (list instanceof SignatureListView && !((SignatureListView) list).getItems().isEmpty()) {
				Node graphic = ((SignatureListView) list).getItems().get(0).getGraphic();
				for (Node node : graphic.lookupAll("*")) {
					// The image is compared by identity with the shared Image instance, not by
					// content.
					if (node instanceof ImageView && ((ImageView) node).getImage() == image) {
						return (ImageView) node;
					}
				}
			}
		}
		return null;
	}

	/** Selects the certificate viewer's filter with this mask and returns the field names shown. */
	private static List<String> fieldsShown(Stage viewer, int mask) throws Exception {
		return AppHarness.onFx(() -> {
			((TabPane) viewer.getScene().getRoot().lookup(".tab-pane")).getSelectionModel().select(1);
			@SuppressWarnings("unchecked")
			ComboBox<KeyUsageFlag> combo = (ComboBox<KeyUsageFlag>) viewer.getScene().getRoot().lookup(".combo-box");
			for (KeyUsageFlag flag : combo.getItems()) {
				// Every flag whose value equals the mask is selected; with no match, the previous
				// selection stays.
				if (flag.value == mask) {
					combo.getSelectionModel().select(flag);
				}
			}
			List<String> names = new ArrayList<>();
			for (Object item : ((TableView<?>) viewer.getScene().getRoot().lookup(".table-view")).getItems()) {
				names.add(((DisplayItem) item).name);
			}
			return names;
		});
	}

	/** The texts of the text fields and areas under the node, in scene order. */
	private static List<String> texts(Node root) {
		List<String> texts = new ArrayList<>();
		// .text-input matches text fields, text areas and password fields alike.
		for (Node node : root.lookupAll(".text-input")) {
			texts.add(((TextInputControl) node).getText());
		}
		return texts;
	}

	/** Fires the button from a later FX event, for buttons that open a window and wait for it. */
	private static void pressLater(Stage stage, String text) {
		// The button must exist, otherwise fire() fails on the FX thread.
		Platform.runLater(() -> button(stage, text).fire());
	}

	private static Button button(Stage stage, String text) {
		for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
			// Matches the exact text and returns the first in lookup order.
			if (node instanceof Button && text.equals(((Button) node).getText())) {
				return (Button) node;
			}
		}
		return null;
	}

	private static boolean visible(Stage stage, String text) {
		Button button = button(stage, text);
		// A button that is present but hidden counts as not visible.
		return button != null && button.isVisible();
	}

	/** The showing window that has a button with this text. Call on the FX thread. */
	private static Stage stageWithButton(String text) {
		for (Window window : Window.getWindows()) {
			// Returns the first showing stage in the order Window.getWindows() lists them.
			if (window instanceof Stage && window.isShowing() && button((Stage) window, text) != null) {
				return (Stage) window;
			}
		}
		return null;
	}
}
