/*
 * Drives the program's start arguments against one running instance that AppHarness starts once
 * for the whole class. Most tests hand an argument array to SignAnywhere.initFromArgs on the FX
 * thread, as a forwarded start would. They then poll for a window that was not open before, and
 * the helpers opened, files and sorted take a snapshot of the frame list, wait for a new frame
 * that passes a readiness test, and read its document's files. One test runs a real second JVM and
 * checks that its file reaches this instance. Another checks that the launcher choice follows the
 * uid in launch.properties.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.synerix.signable.Edoc2SignableDoc;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.SignableDoc;
import lv.synerix.signanywhere.launcher.AppLauncher;
import lv.synerix.signanywhere.launcher.ForwardingAppLauncher;
import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.launcher.ServerAppLauncher;
import standin.MakeEdoc;

/**
 * Command-line actions and the single running instance, given to the started program as its
 * launcher and a second start hand them on.
 */
class LaunchTest {

	/**
	 * Instance field, so each test method gets a fresh directory of its own and its files stay
	 * apart from the other tests' files.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// One running program serves every test in the class, so it is started before any test
		// builds windows.
		AppHarness.start();
	}

	@Test
	void newHoldsTheFilesOfALoneFolderOneLevelDeep() throws Exception {
		// createDirectories returns folder/sub, so getParent gives folder; the sub folder and its
		// c.txt check that only the files directly inside folder are taken.
		Path folder = Files.createDirectories(dir.resolve("folder/sub")).getParent();
		File a = text("folder/a.txt");
		File b = text("folder/b.txt");
		text("folder/sub/c.txt");
		// The readiness test waits until the new window's document holds files, so a window that
		// shows before its document is filled is not taken too early.
		AppFrame frame = opened(new String[] {"-new", folder.toString()}, f -> files(f) != null);
		// Sorting by path makes the check independent of the order in which the folder was listed,
		// so a.txt comes before b.txt.
		assertEquals(List.of(a, b), sorted(files(frame)));
	}

	@Test
	void signableFilesOpenEachInItsOwnWindow() throws Exception {
		File edoc = dir.resolve("x.edoc").toFile();
		MakeEdoc.make(edoc, false, List.of(text("in.txt")));
		File pdf = pdf("y.pdf");
		// Waits only for a first new window that has a file; both frames are then looked up by
		// file, because either one may open first.
		opened(new String[] {edoc.getPath(), pdf.getPath()}, f -> f.getContent().getDocumentController().getFile() != null);
		AppFrame first = AppHarness.waitFor(() -> AppFrame.findByFile(edoc), 30);
		AppFrame second = AppHarness.waitFor(() -> AppFrame.findByFile(pdf), 30);
		assertNotNull(first);
		assertNotNull(second);
		// Two different frames show that each file got a window of its own and that the two files
		// did not share one.
		assertNotSame(first, second);
	}

	@Test
	void signAndSignPdfOpenTheFilesReadyToSign() throws Exception {
		File a = text("a.txt");
		File b = text("b.txt");
		// With -sign, two plain files give one container document that holds both of them.
		AppFrame frame = opened(new String[] {"-sign", a.getPath(), b.getPath()}, f -> files(f) != null);
		assertTrue(doc(frame) instanceof Edoc2SignableDoc, String.valueOf(doc(frame)));
		assertEquals(2, doc(frame).getFileCount());

		File pdf = pdf("p.pdf");
		// Counted before the PDF start, so the check below can tell how many windows that start
		// added.
		int windows = AppHarness.onFx(() -> AppFrame.getFrames().size());
		// -signpdf takes the PDF, and the plain text file after it is not a PDF.
		frame = opened(new String[] {"-signpdf", pdf.getPath(), a.getPath()}, f -> files(f) != null);
		assertTrue(doc(frame) instanceof PdfSignableDocument, String.valueOf(doc(frame)));
		assertEquals(pdf, frame.getContent().getDocumentController().getFile());
		// the text file is no PDF and opens nothing
		assertEquals(windows + 1, (int) AppHarness.onFx(() -> AppFrame.getFrames().size()));
	}

	@Test
	void unknownOptionIsIgnoredAndMissingFileDropped() throws Exception {
		File a = text("a.txt");
		// Never written, so this path names a file that does not exist.
		String missing = dir.resolve("missing.txt").toString();
		// -bogus is an unknown option and the missing path is dropped, which leaves a.txt as the
		// only file.
		AppFrame frame = opened(new String[] {"-new", "-bogus", missing, a.getPath()}, f -> files(f) != null);
		assertEquals(List.of(a), files(frame));
		// with no file left the start only brings the program to the front
		int windows = AppHarness.onFx(() -> {
			// Both counts and the call run in one FX task, so a difference of zero means this call
			// opened no window.
			int count = AppFrame.getFrames().size();
			SignAnywhere.initFromArgs(new String[] {missing});
			return AppFrame.getFrames().size() - count;
		});
		assertEquals(0, windows);
	}

	@Test
	void secondStartHandsItsFileToTheRunningProgramAndEnds() throws Exception {
		File d = text("second.txt");
		// Snapshot of the frames before the second start, so a window that was already showing
		// second.txt cannot satisfy the wait.
		List<AppFrame> before = AppHarness.onFx(() -> new ArrayList<>(AppFrame.getFrames()));
		// this JVM's class path, also when a launcher loads the tests by a class loader of their own
		String classPath = System.getProperty("java.class.path");
		// A URLClassLoader's URLs are appended, so the child JVM can also load classes that only
		// this loader can see.
		if (LaunchTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) LaunchTest.class.getClassLoader()).getURLs()) {
				classPath += File.pathSeparator + new File(url.toURI()).getPath();
			}
		}
		// The child uses the same java binary, class path and user.home, so it reads the same
		// program settings; prism.order=sw selects JavaFX's software renderer, and its output goes
		// to second.log.
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath, "-Duser.home=" + System.getProperty("user.home"),
				"-Dprism.order=sw", Second.class.getName(), d.getPath()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("second.log").toFile()).start();
		// A second start is expected to hand on its file and end; if waitFor returns false after
		// 90 seconds, the child kept running.
		assertTrue(second.waitFor(90, TimeUnit.SECONDS), "the second start did not end");
		assertEquals(0, second.exitValue());
		// Waits for a frame that is missing from the snapshot and whose only file is second.txt;
		// null keeps waitFor polling.
		AppFrame frame = AppHarness.waitFor(() -> {
			for (AppFrame f : AppFrame.getFrames()) {
				if (!before.contains(f) && List.of(d).equals(files(f))) {
					return f;
				}
			}
			return null;
		}, 30);
		assertNotNull(frame, "the running program did not open the file");
	}

	@Test
	void launchPropertiesOfAnotherInstanceLeadToAnOwnStart() throws Exception {
		// The test reads launch.properties as it stands in the app directory, and the saved copy
		// lets the finally block put it back.
		File launch = new File(AppDirectories.getAppDir(true), "launch.properties");
		String saved = Files.readString(launch.toPath());
		LaunchArguments none = LaunchArguments.parse(new String[0]);
		// With the file left unchanged, create picks the forwarding launcher, which hands the
		// arguments to the running instance.
		assertTrue(AppLauncher.create(none) instanceof ForwardingAppLauncher);
		try {
			// .* does not match a line break, so only the rest of each line containing uid= is
			// replaced; this makes the file look like it belongs to another instance.
			Files.writeString(launch.toPath(), saved.replaceAll("uid=.*", "uid=another"));
			// With a uid that is not its own, create returns a server launcher, so this start
			// would run on its own.
			assertTrue(AppLauncher.create(none) instanceof ServerAppLauncher);
		} finally {
			// Putting the file back lets later tests and later starts forward to the running
			// instance again.
			Files.writeString(launch.toPath(), saved);
		}
	}

	/** A second start of the program, as its start script runs it. */
	public static final class Second {
		/**
		 * Main class of the child JVM in the hand-over test; it passes the file path on to
		 * SignAnywhere.main unchanged.
		 */
		public static void main(String[] args) {
			SignAnywhere.main(args);
		}
	}

	private File text(String name) throws Exception {
		// Writes the name as the file's content, so each file is non-empty and distinct, and
		// returns it as a File.
		return Files.writeString(dir.resolve(name), name).toFile();
	}

	private File pdf(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		// A one-page PDF written with PDFBox; try-with-resources closes the document after saving.
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.save(file);
		}
		return file;
	}

	private static SignableDoc doc(AppFrame frame) throws Exception {
		// Read on the FX thread, because the window's controller belongs to the UI.
		return AppHarness.onFx(() -> frame.getContent().getDocumentController().getDocument());
	}

	/** The files of the window's document once it has some, else null. */
	private static List<File> files(AppFrame frame) {
		SignableDoc doc = frame.getContent().getDocumentController().getDocument();
		// Null rather than an empty list, so the result can serve directly as waitFor's "not yet"
		// value.
		return doc != null && doc.getFileCount() > 0 ? doc.getFiles() : null;
	}

	private static List<File> sorted(List<File> files) {
		List<File> list = new ArrayList<>(files);
		// A null comparator sorts by File's natural order, which compares the path names.
		list.sort(null);
		return list;
	}

	/** Gives the arguments to the running program as a forwarded start does; the new window. */
	private static AppFrame opened(String[] args, Predicate<AppFrame> ready) throws Exception {
		List<AppFrame> before = AppHarness.onFx(() -> new ArrayList<>(AppFrame.getFrames()));
		// initFromArgs runs on the FX thread; the returned null only fills onFx's value-returning
		// form.
		AppHarness.onFx(() -> {
			SignAnywhere.initFromArgs(args);
			return null;
		});
		// Polls, with a limit of 60, for a frame that is missing from the snapshot and passes
		// ready; returning null keeps the poll going.
		AppFrame frame = AppHarness.waitFor(() -> {
			for (AppFrame f : AppFrame.getFrames()) {
				if (!before.contains(f) && ready.test(f)) {
					return f;
				}
			}
			return null;
		}, 60);
		assertNotNull(frame, "no new window");
		return frame;
	}
}
