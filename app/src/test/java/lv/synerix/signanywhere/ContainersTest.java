/*
 * Checks how the running program started by AppHarness handles containers. The tests cover opening
 * files from the start page and from the command line, pasting, deleting, exporting, opening a
 * copy on double click, saving and reopening, closing with unsaved changes, and the properties
 * dialog. Each test builds its files in a temporary folder and acts on the FX thread through
 * AppHarness.onFx. Every modal dialog it expects is answered by a future from answer, which also
 * returns the text the dialog showed. Windows a test opens are closed or discarded at its end, so
 * later tests start from a known set of windows.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.eparaksts.edoc.EDoc2;
import lv.eparaksts.edoc.EDoc2Builder;
import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.EdocSignableDoc;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.SignableDocType;
import lv.synerix.signable.TemplateSignableDoc;
import standin.MakeEdoc;

/**
 * Container jobs, run in the started program through its DocumentHandler and tasks.
 */
class ContainersTest {

	@TempDir
	Path dir;

	@Test
	void startPageFilesBecomeNewContainer() throws Exception {
		File a = text("a.txt", "first");
		File b = text("b.txt", "second");
		SignPanel panel = startPage();
		DocumentHandler handler = panel.getDocumentController();
		// Opening and signing run in one FX call, so the document is read right after
		// signDocuments. With two plain files and false, the result is a new EDOC-type Edoc2
		// document that is marked modified. It has no file of its own yet, so showing it in the
		// file browser stays disabled.
		SignableDoc doc = AppHarness.onFx(() -> {
			handler.openFiles(List.of(a, b));
			SigningActions.signDocuments(handler, false);
			return handler.getDocument();
		});
		assertTrue(doc instanceof Edoc2SignableDoc, String.valueOf(doc));
		assertEquals(SignableDocType.EDOC, doc.getType());
		assertEquals(List.of("a.txt", "b.txt"), AppHarness.onFx(() -> labels(panel)));
		assertTrue(handler.isModified());
		assertTrue(AppHarness.onFx(() -> panel.getMenuBar().showInFileBrowserItem.isDisable()), "no file to show yet");
	}

	@Test
	void singleContainerOnStartPageOpensAsItIs() throws Exception {
		File asice = asice("one.asice", text("inside.txt", "inside"));
		SignPanel panel = startPage();
		DocumentHandler handler = panel.getDocumentController();
		// Given one ASiC-E file and true, the start page opens that container as it is. The
		// handler's file is the container itself, its one entry is listed, and nothing is marked
		// modified.
		SignableDoc doc = AppHarness.onFx(() -> {
			handler.openFiles(List.of(asice));
			SigningActions.signDocuments(handler, true);
			return handler.getDocument();
		});
		assertEquals(SignableDocType.ASICE, doc.getType());
		assertEquals(asice, handler.getFile());
		assertEquals(List.of("inside.txt"), AppHarness.onFx(() -> labels(panel)));
		assertFalse(handler.isModified());
	}

	@Test
	void commandLineOpensEachContainerInItsOwnWindow() throws Exception {
		File a = text("a.txt", "first");
		File b = text("b.bin", "second");
		File asice = asice("x.asice", a, b);
		// The .bdoc file is a byte copy of the ASiC-E container with another name. It still opens
		// as an Edoc2 document, and its own name shows in the title.
		File bdoc = Files.copy(asice.toPath(), dir.resolve("x.bdoc")).toFile();
		File edoc = dir.resolve("old.edoc").toFile();
		// The older EDOC container holds the same two files. It is created with true, which the
		// validation assertion below treats as carrying a signature.
		MakeEdoc.make(edoc, true, List.of(a, b));

		// The future starts polling before the command line call, because opening the signed EDOC
		// shows a validation dialog that must be cancelled before its window finishes.
		CompletableFuture<String> validation = answer(LocalizedStrings.getString("ValidationContainer.0"),
				LocalizedStrings.getString("cancel"));
		AppHarness.onFx(() -> {
			CommandLineFileHandler.handleArguments(null, null, List.of(asice, bdoc, edoc));
			return null;
		});
		AppFrame asiceFrame = opened(asice);
		AppFrame bdocFrame = opened(bdoc);
		AppFrame edocFrame = opened(edoc);
		assertNotNull(validation.get(60, TimeUnit.SECONDS), "a signed EDOC is validated when opened");

		assertEquals(SignableDocType.ASICE, doc(asiceFrame).getType());
		assertTrue(doc(bdocFrame) instanceof Edoc2SignableDoc);
		// The greedy pattern removes everything up to the last " - " in the title. For example,
		// "App - x.bdoc" becomes "x.bdoc".
		assertEquals("x.bdoc", AppHarness.onFx(() -> bdocFrame.getStage().getTitle()).replaceAll(".* - ", ""));
		assertTrue(doc(edocFrame) instanceof EdocSignableDoc);
		// All three windows list the same two entries. Each window has a file on disk, so its
		// show-in-file-browser item is enabled.
		for (AppFrame frame : List.of(asiceFrame, bdocFrame, edocFrame)) {
			assertEquals(List.of("a.txt", "b.bin"), AppHarness.onFx(() -> labels(frame.getContent())));
			assertFalse(AppHarness.onFx(() -> frame.getContent().getMenuBar().showInFileBrowserItem.isDisable()));
		}
		assertEquals(0, doc(asiceFrame).getSignatureCount());
		assertEquals(1, doc(edocFrame).getSignatureCount());
		assertEquals("Test Signer", doc(edocFrame).getSignatures().get(0).getCertificateCommonName());
		close(asiceFrame, bdocFrame, edocFrame);
	}

	@Test
	void damagedContainerFailsToOpenWithNotValidMessage() throws Exception {
		// The file has an edoc name but holds only these seven bytes, so it cannot be opened as a
		// container.
		File bad = Files.write(dir.resolve("bad.edoc"), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 }).toFile();
		int before = AppHarness.onFx(() -> AppFrame.getFrames().size());
		CompletableFuture<String> error = answer(LocalizedStrings.getString("error"), LocalizedStrings.getString("MessageDialog.11"));
		AppHarness.onFx(() -> {
			CommandLineFileHandler.handleArguments(null, null, List.of(bad));
			return null;
		});
		String text = error.get(60, TimeUnit.SECONDS);
		assertNotNull(text, "no error dialog");
		assertTrue(text.contains(LocalizedStrings.getString("ErrorReport.13")), text);
		// The failed open still adds one window to the frames, but that window holds no document.
		// It is closed at the end so it cannot count in later tests.
		AppFrame frame = AppHarness.onFx(AppFrame::getLast);
		assertEquals(before + 1, AppHarness.onFx(() -> AppFrame.getFrames().size()));
		assertNull(doc(frame));
		close(frame);
	}

	@Test
	void pasteAddsFilesAndSkipsNameAlreadyInContainer() throws Exception {
		File a = text("a.txt", "first");
		AppFrame frame = open(asice("p.asice", a));
		// This second a.txt has the same name as the container's entry but different content. The
		// byte check below proves the entry already in the container is kept.
		File again = Files.writeString(Files.createDirectory(dir.resolve("other")).resolve("a.txt"), "other").toFile();
		File c = text("c.txt", "third");

		CompletableFuture<String> skipped = answer(LocalizedStrings.getString("DocHandler.18"),
				LocalizedStrings.getString("MessageDialog.11"));
		AppHarness.onFx(() -> {
			ClipboardContent content = new ClipboardContent();
			content.putFiles(List.of(again, c));
			Clipboard.getSystemClipboard().setContent(content);
			// The clipboard is filled and Ctrl+V, with only the control flag set, is fired
			// straight at the content panel in the same FX call. The paste therefore sees these
			// two files.
			Event.fireEvent(frame.getContent(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.V, false, true, false, false));
			return null;
		});
		String text = skipped.get(60, TimeUnit.SECONDS);
		assertNotNull(text, "the user is not told of the skipped file");
		// The skip notice names a.txt, c.txt is added, and the container is marked modified.
		// discard then closes the window without saving.
		assertTrue(text.contains(LocalizedStrings.format("DocHandler.8", "a.txt")), text);
		assertEquals(List.of("a.txt", "c.txt"), AppHarness.onFx(() -> labels(frame.getContent())));
		assertArrayEquals("first".getBytes(), Files.readAllBytes(doc(frame).getFile("a.txt").toPath()));
		assertTrue(frame.getContent().getDocumentController().isModified());
		discard(frame);
	}

	@Test
	void deleteKeyRemovesSelectedFileOnlyAfterYes() throws Exception {
		AppFrame frame = open(asice("r.asice", text("a.txt", "first"), text("b.txt", "second")));
		String title = LocalizedStrings.getString("AppPanel.5");

		// The first Delete is answered No and both files stay. The second is answered Yes and
		// removes b.txt, leaving one file and a modified container.
		CompletableFuture<String> no = answer(title, LocalizedStrings.getString("no"));
		pressOnFileList(frame, "b.txt", KeyCode.DELETE);
		assertTrue(no.get(60, TimeUnit.SECONDS).contains(LocalizedStrings.format("EDOCContainer.82", "b.txt")));
		assertEquals(List.of("a.txt", "b.txt"), AppHarness.onFx(() -> labels(frame.getContent())));

		CompletableFuture<String> yes = answer(title, LocalizedStrings.getString("yes"));
		pressOnFileList(frame, "b.txt", KeyCode.DELETE);
		assertNotNull(yes.get(60, TimeUnit.SECONDS));
		assertEquals(List.of("a.txt"), AppHarness.onFx(() -> labels(frame.getContent())));
		assertEquals(1, doc(frame).getFileCount());
		assertTrue(frame.getContent().getDocumentController().isModified());
		discard(frame);
	}

	@Test
	void exportWritesSelectedFilesToFolderAndSaysDone() throws Exception {
		File bin = dir.resolve("data.bin").toFile();
		Files.write(bin.toPath(), new byte[] { 0, 1, 2, (byte) 255, 10, 13 });
		AppFrame frame = open(asice("e.asice", bin, text("b.txt", "second")));
		File out = Files.createDirectory(dir.resolve("out")).toFile();

		CompletableFuture<String> done = answer(LocalizedStrings.getString("EDOCContainer.91"),
				LocalizedStrings.getString("MessageDialog.11"));
		AppHarness.onFx(() -> {
			// All items of the file list are exported to the empty folder. Both files must then
			// match their sources, the binary one byte for byte.
			frame.getContent().getDocumentController().exportFiles(fileList(frame.getContent()).getItems(), out);
			return null;
		});
		assertTrue(done.get(60, TimeUnit.SECONDS).contains(LocalizedStrings.getString("EDOCContainer.90")));
		assertArrayEquals(Files.readAllBytes(bin.toPath()), Files.readAllBytes(out.toPath().resolve("data.bin")));
		assertEquals("second", Files.readString(out.toPath().resolve("b.txt")));
		close(frame);
	}

	@Test
	void doubleClickOpensReadOnlyTemporaryCopy() throws Exception {
		AppFrame frame = open(asice("d.asice", text("note.txt", "read me")));
		// Without xdg-open the program reports that it cannot start it; the copy is made before.
		boolean opener = Stream.of(System.getenv("PATH").split(File.pathSeparator))
				.anyMatch(p -> new File(p, "xdg-open").canExecute());
		// No future is made when an opener exists, because no error dialog is expected then.
		CompletableFuture<String> error = opener ? null
				: answer(LocalizedStrings.getString("error"), LocalizedStrings.getString("MessageDialog.11"));
		// One second is taken off the start time, so a copy whose file time is rounded down still
		// passes the filter below.
		long start = System.currentTimeMillis() - 1000;
		AppHarness.onFx(() -> {
			Node cell = cell(frame.getContent(), "note.txt");
			// A primary-button MOUSE_CLICKED event with a click count of two is fired at the list
			// cell, as a double click would be.
			Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null));
			return null;
		});
		if (error != null) {
			error.get(60, TimeUnit.SECONDS);
		}
		File copy;
		try (Stream<Path> files = Files.walk(AppDirectories.getAppTemp(false, false).toPath())) {
			// Among the files named note.txt in the program's temp folder that were changed since
			// the start time, the newest is taken. Copies left by earlier runs are therefore not
			// picked.
			copy = files.filter(p -> p.getFileName().toString().equals("note.txt"))
					.map(Path::toFile).filter(f -> f.lastModified() >= start)
					.max(Comparator.comparingLong(File::lastModified)).orElse(null);
		}
		assertNotNull(copy, "no temporary copy");
		assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OWNER_WRITE),
				"the copy is not read-only");
		assertEquals("read me", Files.readString(copy.toPath()));
		// The opened copy must lie outside the folder that holds the document's own extracted
		// file, so the read-only mark never applies to the container's working copy.
		assertFalse(copy.toPath().startsWith(doc(frame).getFile("note.txt").getParentFile().toPath()));
		close(frame);
	}

	@Test
	void saveAsThenSaveThenReopenGivesSameFilesByteForByte() throws Exception {
		File a = text("a.txt", "first");
		File bin = dir.resolve("c.bin").toFile();
		byte[] bytes = new byte[70000];
		// A fixed seed gives the same 70000 bytes on every run, so a failure can be repeated.
		new java.util.Random(3).nextBytes(bytes);
		Files.write(bin.toPath(), bytes);
		File d = text("d.txt", "fourth");
		AppFrame frame = open(asice("s.asice", a));
		DocumentHandler handler = frame.getContent().getDocumentController();
		File target = dir.resolve("saved.asice").toFile();

		AppHarness.onFx(() -> {
			handler.openFiles(List.of(bin));
			handler.saveFile(target); // Save as, once the file is chosen
			return null;
		});
		// After Save as, the handler points at the target, is unmodified, and shows the target's
		// name in the title and its full path in the panel.
		assertEquals(target, handler.getFile());
		assertFalse(handler.isModified());
		assertTrue(AppHarness.onFx(() -> frame.getStage().getTitle()).endsWith(" - saved.asice"));
		assertTrue(AppHarness.onFx(() -> texts(frame.getContent())).contains(target.getAbsolutePath()),
				"the path shown is not the saved file");

		AppHarness.onFx(() -> {
			handler.openFiles(List.of(d));
			// A second file is added and saved with plain Save, which writes to the same target
			// and clears the modified mark again.
			frame.getContent().saveDocument(false); // Save: a writable file is saved without asking
			return null;
		});
		assertFalse(handler.isModified());
		close(frame);

		try (ZipFile zip = new ZipFile(target)) {
			// The saved archive's first entry must be named mimetype and be stored without
			// compression.
			ZipEntry first = zip.entries().nextElement();
			assertEquals("mimetype", first.getName());
			assertEquals(ZipEntry.STORED, first.getMethod());
		}
		AppFrame again = open(target);
		SignableDoc doc = doc(again);
		// Reopening the saved file lists a.txt, c.bin and d.txt in that order, and each entry
		// matches its source byte for byte.
		assertEquals(List.of("a.txt", "c.bin", "d.txt"), AppHarness.onFx(() -> labels(again.getContent())));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(doc.getFile("a.txt").toPath()));
		assertArrayEquals(bytes, Files.readAllBytes(doc.getFile("c.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(d.toPath()), Files.readAllBytes(doc.getFile("d.txt").toPath()));
		close(again);
	}

	@Test
	void closingModifiedWindowAsksThenDiscardClosesAndRemovesTemporaryFiles() throws Exception {
		AppFrame frame = open(asice("c.asice", text("a.txt", "first")));
		File c = text("c.txt", "third");
		AppHarness.onFx(() -> {
			frame.getContent().getDocumentController().openFiles(List.of(c));
			return null;
		});
		// The extracted copy of a.txt exists while the window is open. The test uses it to see
		// whether temporary files are removed on close.
		File copy = doc(frame).getFile("a.txt");
		assertTrue(copy.isFile());
		String title = LocalizedStrings.getString("DocHandler.4");

		// Answering with MessageDialog.8 keeps the window showing and leaves the temporary copy in
		// place.
		CompletableFuture<String> cancel = answer(title, LocalizedStrings.getString("MessageDialog.8"));
		requestClose(frame);
		assertTrue(cancel.get(60, TimeUnit.SECONDS).contains(LocalizedStrings.format("DocHandler.3",
				frame.getContent().getDocumentController().getDisplayName())));
		assertTrue(AppHarness.onFx(() -> frame.getStage().isShowing()), "cancel closed the window");
		assertTrue(copy.isFile());

		// Answering No discards the changes. The window closes, leaves the frame list, and its
		// temporary copy is deleted.
		CompletableFuture<String> discard = answer(title, LocalizedStrings.getString("no"));
		requestClose(frame);
		assertNotNull(discard.get(60, TimeUnit.SECONDS));
		assertFalse(AppHarness.onFx(() -> frame.getStage().isShowing()));
		assertFalse(AppHarness.onFx(() -> AppFrame.getFrames().contains(frame)));
		assertFalse(copy.exists(), "the temporary copy is left behind");
	}

	@Test
	void propertiesShowEdoc2FormatAndEdocPropertyTabs() throws Exception {
		File a = text("a.txt", "first");
		File edoc = dir.resolve("p.edoc").toFile();
		// This EDOC is made with false, unlike the validated one above, so opening it needs no
		// answered dialog.
		MakeEdoc.make(edoc, false, List.of(a));
		AppFrame edoc2Frame = open(asice("p.asice", a));
		AppFrame edocFrame = open(edoc);
		String title = LocalizedStrings.getString("EDocPropertiesContainer.0");

		CompletableFuture<String> edoc2 = answer(title, LocalizedStrings.getString("close"));
		AppHarness.onFx(() -> {
			edoc2Frame.getContent().showDocumentProperties();
			return null;
		});
		// The Edoc2 properties show "2.0", the version the asice helper writes. The older EDOC
		// shows "1.02" and the two property tab titles that are checked.
		assertTrue(edoc2.get(60, TimeUnit.SECONDS).contains("2.0"));

		CompletableFuture<String> edoc1 = answer(title, LocalizedStrings.getString("close"));
		AppHarness.onFx(() -> {
			edocFrame.getContent().showDocumentProperties();
			return null;
		});
		String text = edoc1.get(60, TimeUnit.SECONDS);
		assertTrue(text.contains(LocalizedStrings.getString("EDOCPropertiesContainer.24")), text);
		assertTrue(text.contains(LocalizedStrings.getString("EDOCPropertiesContainer.11")), text);
		assertTrue(text.contains("1.02"), text);
		close(edoc2Frame, edocFrame);
	}

	// helpers

	private File text(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content).toFile();
	}

	/** An ASiC-E container holding the files, written by the container library. */
	private File asice(String name, File... files) {
		File file = dir.resolve(name).toFile();
		// The container version given here is the one the properties test expects to see.
		EDoc2 edoc = EDoc2Builder.newEDoc("2.0");
		for (File f : files) {
			edoc.addDataObject(f);
		}
		edoc.writeTo(file);
		return file;
	}

	/** The first window, back on an empty start page. */
	private static SignPanel startPage() throws Exception {
		SignPanel panel = AppHarness.start().getContent();
		AppHarness.onFx(() -> {
			// The modified mark is cleared before openDocument(null) resets the window. The check
			// below then requires a TemplateSignableDoc, the empty start page.
			panel.getDocumentController().setModified(false);
			panel.getDocumentController().openDocument(null);
			return null;
		});
		assertTrue(panel.getDocumentController().getDocument() instanceof TemplateSignableDoc);
		return panel;
	}

	/** Opens the file as the command line does and gives its window. */
	private static AppFrame open(File file) throws Exception {
		AppHarness.start();
		AppHarness.onFx(() -> {
			CommandLineFileHandler.handleArguments(null, null, List.of(file));
			return null;
		});
		return opened(file);
	}

	private static AppFrame opened(File file) throws Exception {
		AppFrame frame = AppHarness.waitFor(() -> {
			// A window can be found by its file before its document is loaded, so the probe waits
			// for both.
			AppFrame f = AppFrame.findByFile(file);
			return f != null && f.getContent().getDocumentController().getDocument() != null ? f : null;
		}, 60);
		assertNotNull(frame, "no window for " + file);
		return frame;
	}

	private static SignableDoc doc(AppFrame frame) {
		return frame.getContent().getDocumentController().getDocument();
	}

	private static void requestClose(AppFrame frame) throws Exception {
		AppHarness.onFx(() -> {
			// A close request is fired at the stage as the window system would send it, so the
			// program's own close handling runs and may ask about changes.
			Event.fireEvent(frame.getStage(), new WindowEvent(frame.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
	}

	private static void close(AppFrame... frames) throws Exception {
		for (AppFrame frame : frames) {
			// closeFrame(false) is expected to return true. A false result means the window stayed
			// open.
			assertTrue(AppHarness.onFx(() -> frame.closeFrame(false)), "the window did not close");
		}
	}

	/**
	 * Closing a modified window asks whether to save, so the question is answered No before the
	 * close request is made.
	 */
	private static void discard(AppFrame frame) throws Exception {
		CompletableFuture<String> no = answer(LocalizedStrings.getString("DocHandler.4"), LocalizedStrings.getString("no"));
		requestClose(frame);
		assertNotNull(no.get(60, TimeUnit.SECONDS));
	}

	/** Presses the button of the next dialog with this title; gives the texts the dialog showed, or null. */
	private static CompletableFuture<String> answer(String title, String button) {
		// The future runs on the common pool and gives null if no such dialog shows within 60
		// seconds. The texts are read before the press, since pressing closes the dialog.
		return CompletableFuture.supplyAsync(() -> {
			try {
				Stage stage = AppHarness.waitFor(() -> AppHarness.window(title), 60);
				if (stage == null) {
					return null;
				}
				String text = AppHarness.onFx(() -> texts(stage.getScene().getRoot()));
				AppHarness.press(stage, button);
				return text;
			} catch (Exception e) {
				// Wrapping the failure makes get throw ExecutionException in the test thread
				// instead of returning null.
				throw new CompletionException(e);
			}
		});
	}

	private static String texts(Node node) {
		List<String> out = new ArrayList<>();
		collect(node, out);
		return String.join("\n", out);
	}

	private static void collect(Node node, List<String> out) {
		// Only Labeled, Text and TextInputControl nodes give text. Null texts are added as they
		// are, and String.join writes them as "null".
		if (node instanceof Labeled) {
			out.add(((Labeled) node).getText());
		} else if (node instanceof Text) {
			out.add(((Text) node).getText());
		} else if (node instanceof TextInputControl) {
			out.add(((TextInputControl) node).getText());
		}
		// Tab titles and contents are walked through getTabs, so the text of a tab that is not
		// shown is collected as well.
		if (node instanceof TabPane) {
			for (Tab tab : ((TabPane) node).getTabs()) {
				out.add(tab.getText());
				if (tab.getContent() != null) {
					collect(tab.getContent(), out);
				}
			}
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				collect(child, out);
			}
		}
	}

	private static InspectorList fileList(SignPanel panel) {
		for (Node node : panel.lookupAll(".inspector-list")) {
			// The file list is the first InspectorList whose direct parent is a FilePanel. Lists
			// elsewhere in the panel are ignored.
			if (node instanceof InspectorList && node.getParent() instanceof FilePanel) {
				return (InspectorList) node;
			}
		}
		throw new IllegalStateException("no file list");
	}

	/** The file names the window lists. Call on the FX thread. */
	private static List<String> labels(SignPanel panel) {
		return fileList(panel).getItems().stream().map(item -> item.label).collect(Collectors.toList());
	}

	private static Node cell(SignPanel panel, String label) {
		InspectorList list = fileList(panel);
		// layout makes the list create its cells, so lookupAll can find the cell of the wanted
		// label.
		list.layout();
		for (Node node : list.lookupAll(".list-cell")) {
			if (node instanceof InspectorListCell && ((InspectorListCell) node).getItem() != null
					&& label.equals(((InspectorListCell) node).getItem().label)) {
				return node;
			}
		}
		throw new IllegalStateException("no cell " + label);
	}

	private static void pressOnFileList(AppFrame frame, String label, KeyCode key) throws Exception {
		AppHarness.onFx(() -> {
			InspectorList list = fileList(frame.getContent());
			// The selection is cleared first, so only items with the given label are selected when
			// the key is sent.
			list.getSelectionModel().clearSelection();
			for (InspectorItem item : list.getItems()) {
				if (label.equals(item.label)) {
					list.getSelectionModel().select(item);
				}
			}
			// The key event is fired at the list itself with no modifier flags set.
			Event.fireEvent(list, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
			return null;
		});
	}
}
