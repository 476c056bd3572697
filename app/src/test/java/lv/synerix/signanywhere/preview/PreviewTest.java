/*
 * Drives the running program end to end: each test writes a real file into the temporary folder
 * and passes it to show, then inspects what the preview panel displays. The files are a PDF made
 * with PDFBox, a PNG or JPEG made with ImageIO, text in a chosen charset, Word and Excel files
 * made with POI, or a bare zip. show and the wait helpers poll through AppHarness until the
 * panel's loader has stopped, so the assertions read a finished preview rather than one still
 * loading. Nodes are read and driven through AppHarness.onFx or waitFor. Tests that change the fit
 * mode or the automatic-preview preference restore it in finally blocks.
 */
package lv.synerix.signanywhere.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.synerix.signanywhere.AppHarness;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignPanel;

/**
 * File previews in the started program: files are added to its document as a drop does, and
 * selected as the file list does (SignPanel.itemSelected), so DocumentView, PreviewPanel,
 * PreviewService and PreviewProvider run as joined in the program.
 */
class PreviewTest {

	@TempDir
	Path dir;

	@Test
	void pdfPagesTurnWithButtonsAndPageField() throws Exception {
		PreviewPanel panel = show(pdf("pages.pdf", 3), "pages.pdf");
		PreviewControls controls = panel.controls;
		// The controls are read by position: child 4 is the "/ n" page-count label, child 1 moves
		// forward one page and child 0 moves back one, as the steps below show (1 to 2, then 3 to
		// 2). A change in the order of PreviewControls' children breaks these casts.
		assertEquals("/ 3", AppHarness.onFx(() -> ((Label) controls.getChildren().get(4)).getText()));
		assertEquals("1", AppHarness.onFx(controls.pageField::getText));

		AppHarness.onFx(() -> { ((Button) controls.getChildren().get(1)).fire(); return null; });
		waitForPage(panel, "2");

		AppHarness.onFx(() -> {
			controls.pageField.clear();
			// Each character arrives as a KEY_TYPED event, as typing does; the field has to drop
			// "x" and "!" and keep only "3".
			for (String typed : new String[] {"x", "3", "!"}) {
				controls.pageField.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, typed, "", KeyCode.UNDEFINED, false, false, false, false));
			}
			return null;
		});
		assertEquals("3", AppHarness.onFx(controls.pageField::getText), "only digits go into the page field");
		// The page is applied only when the field fires its action, as Enter does, and not while
		// the user types.
		AppHarness.onFx(() -> { controls.pageField.fireEvent(new ActionEvent()); return null; });
		waitForPage(panel, "3");
		// The loader counts pages from zero, so the shown page 3 is index 2.
		assertEquals(2, panel.loader.getCurrentPage());

		AppHarness.onFx(() -> { ((Button) controls.getChildren().get(0)).fire(); return null; });
		waitForPage(panel, "2");
	}

	@Test
	void fitButtonsScaleThePage() throws Exception {
		PreviewPanel panel = show(pdf("fit.pdf", 1), "fit.pdf");
		PreviewControls controls = panel.controls;
		try {
			AppHarness.onFx(() -> { controls.fitActualButton.fire(); return null; });
			// 100 %: the page as rendered, an A4 page at 150 dpi
			assertNotNull(AppHarness.waitFor(() -> imageView(panel).getFitWidth() == 1240 ? true : null, 20), "100 %");

			AppHarness.onFx(() -> { controls.fitSizeButton.fire(); return null; });
			// The expected size is the viewport minus 8 pixels; it is read after the button fires
			// so that it matches the viewport the panel measured.
			double height = AppHarness.onFx(() -> panel.viewport.getViewportBounds().getHeight() - 8);
			assertNotNull(AppHarness.waitFor(() -> Math.abs(imageView(panel).getFitHeight() - height) < 1 ? true : null, 20), "fit page");

			AppHarness.onFx(() -> { controls.fitWidthButton.fire(); return null; });
			double width = AppHarness.onFx(() -> panel.viewport.getViewportBounds().getWidth() - 8);
			assertNotNull(AppHarness.waitFor(() -> Math.abs(imageView(panel).getFitWidth() - width) < 1 ? true : null, 20), "fit width");
			assertEquals(PreviewFit.FIT_WIDTH, AppHarness.onFx(panel.viewport::getFitMode));
		} finally {
			// Puts fit-width back even when an assertion fails, so the shared panel is left in the
			// mode the other tests expect.
			AppHarness.onFx(() -> { panel.setFit(PreviewFit.FIT_WIDTH); return null; });
		}
	}

	@Test
	void imagesAndTextInTheirEncodingShow() throws Exception {
		// picture always makes a 400 by 300 image, so a width of 400 shows that the image is drawn
		// at its own size for both formats.
		assertEquals(400, image(show(picture("photo.png", "png"), "photo.png")).getWidth());
		assertEquals(400, image(show(picture("photo.jpg", "jpeg"), "photo.jpg")).getWidth());

		// Every letter here exists in windows-1257, so the same text can be written in both
		// encodings; identical pixels then show that the encoding was detected and decoded
		// correctly.
		String text = "Latviešu burti: ĀČĒĢĪĶĻŅŠŪŽ āčēģīķļņšūž\nķēniņš, ģimene, žēl\n";
		Image utf8 = image(show(text("utf8.txt", text, StandardCharsets.UTF_8), "utf8.txt"));
		Image cp1257 = image(show(text("baltic.txt", text, Charset.forName("windows-1257")), "baltic.txt"));
		// More than 100 dark pixels means glyphs were drawn, not just a blank page.
		assertTrue(dark(utf8) > 100, "the text is drawn");
		assertTrue(samePixels(utf8, cp1257), "a windows-1257 file shows the same letters as UTF-8");
	}

	@Test
	void wordAndSpreadsheetFilesShowThroughTheirProviders() throws Exception {
		File docx = dir.resolve("letter.docx").toFile();
		try (XWPFDocument word = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
			word.createParagraph().createRun().setText("A letter with ķēniņš in it");
			word.write(out);
		}
		PreviewPanel panel = show(docx, "letter.docx");
		// pageRenderer shows which provider PreviewProvider chose for the file's type.
		assertTrue(AppHarness.onFx(() -> panel.loader.pageRenderer) instanceof WordDocumentProvider);
		assertTrue(dark(image(panel)) > 100, "the document's text is drawn");

		File xlsx = dir.resolve("sums.xlsx").toFile();
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
			XSSFRow row = book.createSheet("First").createRow(0);
			row.createCell(0).setCellValue("Total");
			row.createCell(1).setCellValue(42);
			book.write(out);
		}
		// The returned panel is not needed: find yields the same PreviewPanel node again, so panel
		// still points at the preview that now shows the sheet.
		show(xlsx, "sums.xlsx");
		assertTrue(AppHarness.onFx(() -> panel.loader.pageRenderer) instanceof SpreadsheetProvider);
		assertTrue(dark(image(panel)) > 100, "the sheet's cells are drawn");
	}

	@Test
	void unsupportedAndMissingFilesShowThePlaceholder() throws Exception {
		String none = LocalizedStrings.getString("PreviewPanel.1");
		// Both files are valid zips that hold a single dummy XML entry, so neither has content any
		// provider can show.
		assertEquals(none, label(show(zip("slides.pptx"), "slides.pptx")));
		assertEquals(none, label(show(zip("bundle.zip"), "bundle.zip")));

		File gone = dir.resolve("gone.pdf").toFile();
		PreviewPanel panel = panel();
		// The file never exists on disk, so the panel is called directly instead of through the
		// document.
		AppHarness.onFx(() -> { panel.previewFile(gone, "gone.pdf", null, 0); return null; });
		assertEquals(none, label(panel));
		// Called without the panel, the provider fails with a RuntimeException, and its message is
		// checked; the panel shows this failure as the placeholder.
		RuntimeException failure = assertThrows(RuntimeException.class, () -> PreviewProvider.create(gone, "gone.pdf"));
		assertTrue(failure.getMessage().startsWith("Preview not available"), failure.getMessage());
	}

	@Test
	void withoutAutomaticPreviewAClickOnTheHintPreviews() throws Exception {
		// With automatic preview off, the panel shows the PreviewPanel.2 hint instead of the image
		// until it is clicked.
		AppPreferences.setFilePreviewTypeAuto(false);
		try {
			PreviewPanel panel = show(picture("later.png", "png"), "later.png");
			assertEquals(LocalizedStrings.getString("PreviewPanel.2"), label(panel));
			AppHarness.onFx(() -> {
				// A synthetic single primary click at (5, 5), fired straight at the hint node.
				Event.fireEvent(panel.viewport.contentPane.getCenter(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5,
						MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
				return null;
			});
			assertEquals(400, image(panel).getWidth());
		} finally {
			AppPreferences.setFilePreviewTypeAuto(true);
		}
	}

	/**
	 * Adds the file to the program's document, which selects and previews it, then selects it
	 * again as a click in the file list does; returns the preview once it shows something.
	 */
	private static PreviewPanel show(File file, String name) throws Exception {
		PreviewPanel panel = panel();
		SignPanel content = AppHarness.onFx(() -> find(SignPanel.class));
		// Adding the file both selects and previews it, so the first wait covers that first load.
		AppHarness.onFx(() -> { content.addFiles(List.of(file)); return null; });
		shown(panel);
		// Selecting by name again repeats what a click in the file list does, and the second wait
		// lets that load finish too.
		AppHarness.onFx(() -> { content.itemSelected(name); return null; });
		shown(panel);
		return panel;
	}

	private static Node shown(PreviewPanel panel) throws Exception {
		// This returns null, and so keeps waitFor polling, while the loader runs or the centre is
		// still empty; after 30 (AppHarness's unit) it gives null and the assertion fails.
		Node node = AppHarness.waitFor(() -> !panel.loader.isRunning() ? panel.viewport.contentPane.getCenter() : null, 30);
		assertNotNull(node, "the preview shows nothing");
		return node;
	}

	private static void waitForPage(PreviewPanel panel, String page) throws Exception {
		// The page text and the finished loader are both required, because the field may change
		// before the new page has been rendered.
		assertNotNull(AppHarness.waitFor(() -> !panel.loader.isRunning() && page.equals(panel.controls.pageField.getText()) ? page : null, 20),
				"page " + page);
	}

	private static PreviewPanel panel() throws Exception {
		AppHarness.start();
		return AppHarness.onFx(() -> find(PreviewPanel.class));
	}

	/** The program's node of exactly this class in its showing windows. */
	private static <T extends Node> T find(Class<T> type) {
		for (Window window : Window.getWindows()) {
			// Hidden windows are skipped, and the first showing window that holds a match wins.
			T found = window.isShowing() ? find(window.getScene().getRoot(), type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Node> T find(Node node, Class<T> type) {
		// The class must match exactly, so a subclass of type is not returned.
		if (node.getClass() == type) {
			return type.cast(node);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static ImageView imageView(PreviewPanel panel) {
		Node node = panel.viewport.contentPane.getCenter();
		// A fresh, empty ImageView stands in when no image is shown, so polling callers get a fit
		// size of 0 or a null image instead of a ClassCastException.
		return node instanceof ImageView ? (ImageView) node : new ImageView();
	}

	private static Image image(PreviewPanel panel) throws Exception {
		// The image is read only after loading stops, so a stale image from the previous file is
		// not taken.
		Image image = AppHarness.waitFor(() -> !panel.loader.isRunning() ? imageView(panel).getImage() : null, 30);
		// The failure message names the node that was shown instead, such as a placeholder.
		assertNotNull(image, "no image: " + AppHarness.onFx(() -> panel.viewport.contentPane.getCenter()));
		return image;
	}

	/** The text of the placeholder or hint shown. */
	private static String label(PreviewPanel panel) throws Exception {
		Node node = shown(panel);
		// The first node with the label style class inside the StackPane carries the text; for any
		// other node its string form is returned, so a failed assertion shows what was displayed.
		return AppHarness.onFx(() -> node instanceof StackPane ? ((Label) ((StackPane) node).lookup(".label")).getText() : String.valueOf(node));
	}

	private static int dark(Image image) throws Exception {
		return AppHarness.onFx(() -> {
			PixelReader pixels = image.getPixelReader();
			int count = 0;
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					// A pixel counts as dark when its HSB brightness is below 0.5, so black text
					// counts and a white page does not.
					if (pixels.getColor(x, y).getBrightness() < 0.5) {
						count++;
					}
				}
			}
			return count;
		});
	}

	private static boolean samePixels(Image a, Image b) throws Exception {
		return AppHarness.onFx(() -> {
			// Images of different sizes are unequal at once; otherwise the first ARGB value that
			// differs ends the check.
			if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
				return false;
			}
			for (int y = 0; y < a.getHeight(); y++) {
				for (int x = 0; x < a.getWidth(); x++) {
					if (a.getPixelReader().getArgb(x, y) != b.getPixelReader().getArgb(x, y)) {
						return false;
					}
				}
			}
			return true;
		});
	}

	private File pdf(String name, int pages) throws Exception {
		File file = dir.resolve(name).toFile();
		try (PDDocument doc = new PDDocument()) {
			for (int i = 1; i <= pages; i++) {
				// Each page is A4 and carries its own text, name plus "page i", so each page
				// renders differently.
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
					text.beginText();
					text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					text.newLineAtOffset(72, 700);
					text.showText(name + " page " + i);
					text.endText();
				}
			}
			doc.save(file);
		}
		return file;
	}

	private File picture(String name, String format) throws Exception {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// new Color(int) keeps the low 24 bits as RGB, so the fill depends on the file name and
		// differs between files.
		g.setColor(new Color(name.hashCode()));
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		File file = dir.resolve(name).toFile();
		ImageIO.write(image, format, file);
		return file;
	}

	private File text(String name, String text, Charset charset) throws Exception {
		return Files.write(dir.resolve(name), text.getBytes(charset)).toFile();
	}

	private File zip(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// One entry holding "<x/>" makes a valid zip with no office document structure inside.
			zip.putNextEntry(new ZipEntry(name + ".xml"));
			zip.write("<x/>".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return file;
	}
}
