/*
 * Drives batch signing end to end in the one program started by AppHarness. Each test puts files
 * on a new start page and switches that page to a batch document. It answers the card's PIN dialog
 * from a helper thread, presses the signing button, and then reads the result list and the files
 * still to sign. A PKI server and a card folder, made once by a shell script, are set through
 * ConfigManager before the first test runs.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.eparaksts.conf.ConfigManager;
import lv.synerix.signable.BatchSignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import standin.PkiServer;

/**
 * Batch signing in the started program: files on the start page, the Copy button, the batch view
 * and its Smart card button, with the card stand-in and a test CA made by stubs/make-test-card.sh.
 */
class BatchTest {

	@TempDir
	Path dir;

	private static PkiServer pki;

	@BeforeAll
	static void card() throws Exception {
		AppHarness.start();
		// The server is kept in a static field, so a later call in the same JVM returns here and
		// reuses the server and its port.
		if (pki != null) {
			return;
		}
		File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Walks up from the working directory to the first folder that holds the script. The test
		// therefore finds the script whether it runs from the module or from a folder above it.
		while (!new File(root, "stubs/make-test-card.sh").isFile()) {
			root = root.getParentFile();
		}
		File ca = Files.createTempDirectory("batch-pki").toFile();
		int port;
		// Binding port 0 on the loopback address lets the system pick a free port. The socket
		// closes at once so that the script and the server can both use that number.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Process make = new ProcessBuilder("bash", new File(root, "stubs/make-test-card.sh").getPath(),
				ca.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
		// All output is read before waitFor, so the script cannot stall on a full pipe. Error
		// output is merged into the same stream, and an exit code other than zero fails the setup.
		make.getInputStream().readAllBytes();
		assertEquals(0, make.waitFor());
		pki = new PkiServer(new File(ca, "ca"));
		pki.start(port);
		// These settings point the card, the trust store and the timestamp responder at the
		// generated folders and at the server's /tsa path on the chosen port.
		ConfigManager.setProperty("card.dir", new File(ca, "card").getPath());
		ConfigManager.setProperty("trust.dir", new File(ca, "trust").getPath());
		ConfigManager.setProperty("tsp.responder.url", "http://127.0.0.1:" + port + "/tsa");
	}

	@Test
	void startPageCopyButtonSignsEachPdfAsPdf() throws Exception {
		AppFrame frame = batchWindow(List.of(pdf("p1.pdf"), pdf("p2.pdf")));
		AppHarness.onFx(() -> {
			// Fires only the radio button whose text matches BatchPanel.5. With it chosen, the
			// assertions below expect each PDF to come back as a PDF named with a _1 suffix.
			for (Node node : frame.getStage().getScene().getRoot().lookupAll(".radio-button")) {
				if (LocalizedStrings.getString("BatchPanel.5").equals(((RadioButton) node).getText())) {
					((RadioButton) node).fire();
				}
			}
			return null;
		});
		// The answering thread is started before the press, so it is already polling when the PIN
		// dialog appears.
		Thread pin = pin(null);
		AppHarness.press(frame.getStage(), LocalizedStrings.getString("AppToolBar.7"));
		pin.join();
		// Both inputs yield a signed PDF. Signed files leave the files to sign, so the count drops
		// to zero, and p2_1.pdf holds exactly one signature.
		assertEquals(List.of("p1_1.pdf", "p2_1.pdf"), results(frame));
		assertEquals(0, doc(frame).getFileCount());
		SignableDoc signed = PdfSignableDocument.open(new File(dir.toFile(), "p2_1.pdf"));
		assertEquals(1, signed.getSignatureCount());
		SignableDoc.closeQuietly(signed);
	}

	@Test
	void failingFileIsListedWithItsErrorAndOthersAreSigned() throws Exception {
		File gone = text("b.txt");
		AppFrame frame = batchWindow(List.of(text("a.txt"), gone, text("c.txt")));
		// The file is deleted only after the batch window has listed it, so the failure happens
		// during signing and not while the files are added.
		Files.delete(gone.toPath());
		Thread pin = pin(null);
		// The one-slot array lets the answering lambda pass the notice title back to the test
		// thread.
		String[] notice = new String[1];
		Thread answer = new Thread(() -> {
			try {
				// If no notice appears within 60 seconds, waitFor gives null and getTitle throws,
				// which ends this thread. notice[0] then stays null, and the assertNotNull below
				// reports it.
				Stage stage = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("BatchPanel.9")), 60);
				notice[0] = stage.getTitle();
				AppHarness.press(stage, LocalizedStrings.getString("MessageDialog.11"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		answer.start();
		AppHarness.press(frame.getStage(), LocalizedStrings.getString("AppToolBar.7"));
		pin.join();
		answer.join();
		assertNotNull(notice[0], "no notice of the failed file");
		// With a, b and c given and b deleted, only a and c produce containers. The deleted file
		// is the only entry still waiting to be signed.
		assertEquals(List.of("a.edoc", "c.edoc"), results(frame));
		assertEquals(List.of(gone), doc(frame).getFiles());
		// its entry in the files to sign carries the warning mark with the error
		assertTrue(AppHarness.onFx(() -> lists(frame).get(0).getItems().get(0).buildGraphic()) instanceof HBox);
	}

	@Test
	void cancelStopsTheRunAndKeepsTheRestToSign() throws Exception {
		List<File> files = List.of(text("a.txt"), text("b.txt"), text("c.txt"));
		AppFrame frame = batchWindow(files);
		// Cancel is pressed in the progress panel while the card asks for its PIN
		Thread pin = pin(frame.getStage());
		AppHarness.press(frame.getStage(), LocalizedStrings.getString("AppToolBar.7"));
		pin.join();
		// the card signs the first document after the PIN; the run stops before the next one
		assertEquals(List.of("a.edoc"), results(frame));
		assertEquals(List.of(files.get(1), files.get(2)), doc(frame).getFiles());
		assertFalse(new File(dir.toFile(), "b.edoc").exists());
	}

	private File text(String name) throws Exception {
		// Each text file holds its own name as its content.
		return Files.writeString(dir.resolve(name), name).toFile();
	}

	private File pdf(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		// Saves a one-page blank PDF, closing the document through try-with-resources.
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save(file);
		}
		return file;
	}

	/** Puts the files on a new start page, as -new does, and presses its Copy button. */
	private static AppFrame batchWindow(List<File> files) throws Exception {
		// The windows open before the call are copied. The new window is then the one outside this
		// list whose document has as many files as were passed.
		List<AppFrame> before = AppHarness.onFx(() -> new ArrayList<>(AppFrame.getFrames()));
		AppHarness.onFx(() -> {
			CommandLineFileHandler.handleArguments(null, "-new", files);
			return null;
		});
		AppFrame frame = AppHarness.waitFor(() -> {
			for (AppFrame f : AppFrame.getFrames()) {
				SignableDoc doc = f.getContent().getDocumentController().getDocument();
				if (!before.contains(f) && doc != null && doc.getFileCount() == files.size()) {
					return f;
				}
			}
			return null;
		}, 60);
		assertNotNull(frame);
		// After the press the document must have turned into a BatchSignableDoc, otherwise the
		// test stops here.
		AppHarness.press(frame.getStage(), LocalizedStrings.getString("AppToolBar.12"));
		assertTrue(doc(frame) instanceof BatchSignableDoc);
		return frame;
	}

	private static SignableDoc doc(AppFrame frame) throws Exception {
		return AppHarness.onFx(() -> frame.getContent().getDocumentController().getDocument());
	}

	/** The lists of the batch view: the files to sign first, the results last. */
	private static List<InspectorList> lists(AppFrame frame) {
		List<InspectorList> lists = new ArrayList<>();
		// Only list views with a BatchPanel ancestor count, and they are kept in lookup order. The
		// inner loop breaks at the first BatchPanel, so each list is added once.
		for (Node node : frame.getStage().getScene().getRoot().lookupAll(".list-view")) {
			for (Node up = node; up != null; up = up.getParent()) {
				if (up instanceof BatchPanel && node instanceof InspectorList) {
					lists.add((InspectorList) node);
					break;
				}
			}
		}
		return lists;
	}

	private static List<String> results(AppFrame frame) throws Exception {
		return AppHarness.onFx(() -> {
			List<InspectorList> lists = lists(frame);
			// The labels are sorted, so the assertions do not depend on the order in which signing
			// finished.
			return lists.get(lists.size() - 1).getItems().stream().map(item -> item.label).sorted()
					.collect(Collectors.toList());
		});
	}

	/**
	 * Answers the card's PIN dialog with the test card's PINs; with a window given, first presses
	 * Cancel in it.
	 */
	private static Thread pin(Stage cancelIn) {
		Thread thread = new Thread(() -> {
			try {
				// An assertion that fails here ends only this thread. join still returns, and the
				// test then fails on its own checks.
				Stage stage = AppHarness.waitFor(() -> AppHarness.window(LocalizedStrings.getString("PasswordDialog.0")), 60);
				assertFalse(stage == null, "no PIN dialog");
				if (cancelIn != null) {
					// Cancel in the progress panel is pressed while the PIN dialog is still open,
					// before any PIN is typed.
					AppHarness.press(cancelIn, LocalizedStrings.getString("BatchProgressPanel.2"));
				}
				AppHarness.onFx(() -> {
					// The last password field always gets the six-digit value. The first field
					// gets the four-digit value only when the dialog shows more than one field.
					List<Node> fields = new ArrayList<>(stage.getScene().getRoot().lookupAll(".password-field"));
					((PasswordField) fields.get(fields.size() - 1)).setText("123456");
					if (fields.size() > 1) {
						((PasswordField) fields.get(0)).setText("1234");
					}
					return null;
				});
				AppHarness.press(stage, LocalizedStrings.getString("PasswordDialog.8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "pin");
		thread.start();
		return thread;
	}
}
