/*
 * Runs PDF opening, signing, visible-signature placement and dialog checks against the one program
 * window that AppHarness.start returns. It drives that window through its DocumentHandler, its
 * toolbar buttons and synthetic mouse events. card sets up a software card and a local PKI server
 * once, and signedPdf signs one three-page PDF once and shares it with several tests, so the tests
 * depend on those static fields and on the shared temp directory. While a test waits on the
 * program, a Dialogs instance polls the open windows on a background thread and answers each one
 * by its title, recording what it showed.
 */
package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSProcessableByteArray;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.cms.SignerInformation;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.PdfSignableDocument;
import lv.synerix.signable.PlacementRequest;
import lv.synerix.signanywhere.pdf.PositionMarker;
import lv.synerix.signanywhere.pdf.SignaturePositionPanel;
import lv.synerix.signanywhere.preview.PreviewPanel;
import standin.PkiServer;

/**
 * PDF jobs in the started program, driven as a user drives them: documents open through
 * DocumentHandler and its tasks, signing starts from the toolbar's card button with the values of
 * the parameters panel, its dialogs (validation, PIN, save) are answered as a user answers them.
 * The card is the software card of stubs/make-test-card.sh, with standin.PkiServer for OCSP and
 * time-stamps.
 */
class PdfTest {

	/**
	 * PINs of the test card: a PIN field whose row label contains "1" gets PIN1, and every other
	 * enabled PIN field gets PIN2.
	 */
	private static final String PIN1 = "1234";
	private static final String PIN2 = "123456";

	/**
	 * Static, so it lasts for the whole class: the PKI files and the signed PDF that are made once
	 * are reused by later tests.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set once card has finished, so later calls skip making the card and starting the server
	 * again.
	 */
	private static boolean card;
	/**
	 * Cached result of signedPdf; null until the first call.
	 */
	private static File signed;

	@Test
	void startPagePdfButtonOpensPdfWithPagesAndSignatures() throws Exception {
		File pdf = signedPdf();
		DocumentHandler handler = handler();
		try (Dialogs dialogs = new Dialogs()) {
			// The three calls run in one FX task, and the Dialogs block stays open around them to
			// answer any dialog they raise.
			AppHarness.onFx(() -> {
				handler.openDocument(null);
				handler.openFiles(List.of(pdf));
				SigningActions.signPdfFile(handler);
				return null;
			});
		}
		assertTrue(handler.getDocument() instanceof PdfSignableDocument, String.valueOf(handler.getDocument()));
		// The main preview is the PreviewPanel that is not a SignaturePositionPanel, which is
		// itself a preview; the poll goes on until its loader reports the file's three pages.
		assertNotNull(AppHarness.waitFor(() -> node(main(), PreviewPanel.class, p -> !(p instanceof SignaturePositionPanel))
				.loader.getPageCount() == 3 ? true : null, 30), "the three pages in the preview");
		// The signature list must hold exactly the one signature that signedPdf made, under its
		// field name.
		assertEquals(List.of("Signature1"), AppHarness.onFx(() -> {
			List<String> ids = new ArrayList<>();
			for (SignatureItem item : node(main(), SignatureListView.class, l -> true).getItems()) {
				ids.add(item.getSignatureId());
			}
			return ids;
		}));
	}

	@Test
	void cardSignatureWithReasonAndLocationIsSavedForOtherReaders() throws Exception {
		File pdf = signedPdf();
		// The bytes are read once, so the byte range and the contents are cut from the same data
		// that PDFBox parsed.
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		try (PDDocument doc = Loader.loadPDF(bytes)) {
			List<PDSignature> signatures = doc.getSignatureDictionaries();
			assertEquals(1, signatures.size());
			PDSignature signature = signatures.get(0);
			assertEquals("Approval", signature.getReason());
			assertEquals("Riga", signature.getLocation());
			// ETSI.CAdES.detached is the PAdES sub-filter, so the contents hold a detached CMS
			// over the signed byte range.
			assertEquals("ETSI.CAdES.detached", signature.getSubFilter());
			// The CMS verifies over the signed byte range with the certificate it carries.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)),
					signature.getContents(bytes));
			// The first signer is taken, because a single signing produced this CMS.
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			@SuppressWarnings("unchecked")
			X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			assertTrue(certificate.getSubject().toString().contains("CN=Anna Testa"), certificate.getSubject().toString());
			// The unsigned signatureTimeStampToken attribute is there only if signing added a
			// time-stamp, here from the local time-stamp service.
			assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken), "signature time-stamp");
		}
	}

	@Test
	void markerDraggedAndResizedWithImagePlacesVisibleSignature() throws Exception {
		// The card setup comes first, because this file is signed at the end of the test.
		card();
		// Two pages and no prepared field, so the signature can be placed anywhere.
		File pdf = pdf("visual.pdf", 2, null);
		File image = dir.resolve("stamp.png").toFile();
		// A plain 60 x 30 red image written as PNG, so the appearance has a real image to embed.
		BufferedImage stamp = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = stamp.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 60, 30);
		graphics.dispose();
		ImageIO.write(stamp, "png", image);
		// The image and visibility preferences are set before the document is opened and signed.
		AppPreferences.setPdfSignatureImagePath(image.getPath());
		AppPreferences.setPdfSignatureVisible(true);
		open(pdf);

		// This button shows the position panel; the wait needs a marker with a width and a parent
		// that has been laid out, because both read zero before layout.
		AppHarness.press(main(), LocalizedStrings.getString("SignerParametersContainer.17"));
		PositionMarker marker = AppHarness.waitFor(() -> {
			PositionMarker m = node(main(), PositionMarker.class, p -> true);
			return m != null && m.markerWidth() > 0 && ((Pane) m.getParent()).getWidth() > 0 ? m : null;
		}, 30);
		assertNotNull(marker, "position panel with its marker");
		// A smaller window rescales the marker, and its image keeps to the frame.
		double shown = marker.markerWidth();
		AppHarness.onFx(() -> {
			// Shrinking the stage by 200 in each direction shrinks the page view; the wait then
			// needs the marker to have narrowed by more than 1.
			main().setWidth(main().getWidth() - 200);
			main().setHeight(main().getHeight() - 200);
			return null;
		});
		assertNotNull(AppHarness.waitFor(() -> marker.markerWidth() < shown - 1 ? true : null, 10), "marker rescaled");
		ImageView stampView = AppHarness.onFx(() -> find(marker, ImageView.class, v -> true));
		// After rescaling, the stamp ImageView inside the marker must fit the marker's width to
		// within 1.
		assertEquals(marker.markerWidth(), AppHarness.onFx(stampView::getFitWidth), 1);
		double[] box = AppHarness.onFx(() -> {
			Pane overlay = (Pane) marker.getParent();
			// Overlay coordinates taken before the drags; w is kept so the width after resizing
			// can be compared with it.
			double x = marker.markerX(), y = marker.markerY(), w = marker.markerWidth(), h = marker.markerHeight();
			// The first drag grabs the marker's centre and drops it at a quarter of the overlay's
			// width and height, which moves it.
			drag(overlay, x + w / 2, y + h / 2, overlay.getWidth() / 4, overlay.getHeight() / 4);
			// The second drag starts at the marker's lower-right corner, read again after the
			// move, and pulls it 30 right and 20 down, which resizes it.
			drag(overlay, marker.markerX() + w, marker.markerY() + h, marker.markerX() + w + 30, marker.markerY() + h + 20);
			// The overlay shows an A4 page across its width, so overlay units divided by this
			// factor give PDF points; for example, an overlay 1190 wide gives a factor of about 2.
			double factor = overlay.getWidth() / PDRectangle.A4.getWidth();
			// Box holds x, y from the top, width, height and the width before resizing, all in
			// points.
			return new double[] {marker.markerX() / factor, marker.markerY() / factor,
					marker.markerWidth() / factor, marker.markerHeight() / factor, w / factor};
		});
		// After the 30-unit pull, the new width must exceed the old one by more than 10 points.
		assertTrue(box[2] > box[4] + 10, "resized wider");
		AppHarness.press(main(), LocalizedStrings.getString("SignaturePositionControlPanel.1"));

		signFromToolbar(pdf);
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			// The only signature field in the file is the one this signing just made.
			PDAnnotationWidget widget = doc.getSignatureFields().get(0).getWidgets().get(0);
			PDRectangle rect = widget.getRectangle();
			// Compared by COS object identity, because the page's annotation list and the field
			// give separate wrapper objects.
			assertTrue(doc.getPage(0).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()), "on page 1");
			assertEquals(box[0], rect.getLowerLeftX(), 1);
			// PDF y counts up from the page bottom, so the marker's distance from the top is the
			// page height minus the upper y; for example, a box 100 from the top of the 842-high
			// A4 page has an upper y of 742.
			assertEquals(box[1], PDRectangle.A4.getHeight() - rect.getUpperRightY(), 1);
			assertEquals(box[2], rect.getWidth(), 1);
			assertEquals(box[3], rect.getHeight(), 1);
			// The chosen image is drawn in the signature's appearance.
			boolean drawn = false;
			for (COSName name : widget.getNormalAppearanceStream().getResources().getXObjectNames()) {
				// Any image XObject among the appearance resources counts as the drawn stamp.
				drawn |= widget.getNormalAppearanceStream().getResources().isImageXObject(name);
			}
			assertTrue(drawn, "image in the appearance");
		}
	}

	@Test
	void positionCanBeConfirmedWhenAPageFollowsThePlaceholder() throws Exception {
		File pdf = pdf("again.pdf", 1, null);
		AppPreferences.setPdfSignatureVisible(true);
		open(pdf);
		// Shows the position panel for the one-page file.
		AppHarness.press(main(), LocalizedStrings.getString("SignerParametersContainer.17"));
		// The first page is shown once its marker is placed.
		SignaturePositionPanel panel = AppHarness.waitFor(() -> node(main(), SignaturePositionPanel.class,
				p -> find(p, PositionMarker.class, m -> m.markerWidth() > 0) != null), 30);
		// The confirm button is found by its text inside the panel.
		Button confirm = AppHarness.onFx(() -> find(panel, Button.class,
				b -> LocalizedStrings.getString("SignaturePositionControlPanel.1").equals(b.getText())));
		try {
			// A file that cannot be shown leaves the placeholder, where confirming is blocked.
			assertTrue(AppHarness.onFx(() -> {
				// previewFile gets a path that does not exist, and the button state is read in the
				// same FX task.
				panel.previewFile(dir.resolve("missing.pdf").toFile(), "missing.pdf", null, 0);
				return confirm.isDisabled();
			}));
			AppHarness.onFx(() -> {
				// The real file again; the button is enabled only once its page is shown, hence
				// the wait.
				panel.previewFile(pdf, pdf.getName(), null, 0);
				return null;
			});
			assertNotNull(AppHarness.waitFor(() -> confirm.isDisabled() ? null : true, 30), "confirm enabled with the page shown");
		} finally {
			// The other panel button leaves the position panel whatever the outcome, so later
			// tests find the main view.
			AppHarness.press(main(), LocalizedStrings.getString("SignaturePositionControlPanel.2"));
		}
	}

	@Test
	void visibleSignatureOutsidePageOrOverAnotherIsRefused() throws Exception {
		card();
		// An unsigned signature field at x 100, y 100 (from the top), 200 x 100.
		File pdf = pdf("taken.pdf", 2, new PDRectangle(100, PDRectangle.A4.getHeight() - 200, 200, 100));
		AppPreferences.setPdfSignatureVisible(true);
		// Page 1 at 150, 150 from the top, 200 x 100, overlaps the field, which spans 100 to 300
		// across and 100 to 200 down.
		AppPreferences.setPdfSignatureVisiblePage(1);
		AppPreferences.setPdfSignatureVisibleX(150);
		AppPreferences.setPdfSignatureVisibleY(150);
		AppPreferences.setPdfSignatureVisibleW(200);
		AppPreferences.setPdfSignatureVisibleH(100);
		open(pdf);
		DocumentHandler handler = handler();
		try (Dialogs dialogs = new Dialogs()) {
			AppHarness.press(main(), LocalizedStrings.getString("AppToolBar.7"));
			// Waits for the Dialogs thread to record an error; null while the list is empty keeps
			// the poll going.
			assertNotNull(AppHarness.waitFor(() -> dialogs.errors.isEmpty() ? null : dialogs.errors, 60), "error dialog");
			assertEquals(List.of(LocalizedStrings.getString("ErrorReport.21")), dialogs.errors);
			// The placement is refused before signing asks for a PIN, so no PIN dialog title was
			// recorded.
			assertFalse(dialogs.titles.contains(LocalizedStrings.getString("PasswordDialog.0")), "no PIN asked");
		}
		assertEquals(0, AppHarness.onFx(() -> handler.getDocument().getSignatureCount()));

		PdfSignableDocument doc = (PdfSignableDocument) handler.getDocument();
		// Placement requests on page 1 in the same top-left coordinates; 300, 300 with 200 x 100
		// lies clear of the field and inside the A4 page of about 595 x 842.
		assertFalse(doc.placeSignature(request(300, 300, 200, 100, false)).hasStatus(), "free place");
		// An x of -1 lies left of the page edge.
		assertTrue(doc.placeSignature(request(-1, 300, 200, 100, false)).hasStatus(), "left of the page");
		// 400 + 200 = 600 goes past the page width of about 595, and forcing does not override the
		// page edge.
		assertTrue(doc.placeSignature(request(400, 300, 200, 100, true)).hasStatus(), "past the right edge, even forced");
		// 800 + 100 = 900 goes past the page height of about 842.
		assertTrue(doc.placeSignature(request(300, 800, 200, 100, false)).hasStatus(), "past the bottom");
		// Forcing lets the box overlap the unsigned field, which spans 100 to 300 across.
		assertFalse(doc.placeSignature(request(150, 150, 200, 100, true)).hasStatus(), "forced over the other signature");
	}

	@Test
	void damagedPdfIsReported() throws Exception {
		DocumentHandler handler = handler();
		// A PDF header and one catalog object followed by junk, with no cross-reference table or
		// trailer, so opening it fails.
		File damaged = Files.writeString(dir.resolve("damaged.pdf"), "%PDF-1.4\n1 0 obj << /Type /Catalog >> garbage\n").toFile();
		try (Dialogs dialogs = new Dialogs()) {
			AppHarness.onFx(() -> {
				handler.openFile(damaged);
				return null;
			});
			// Exactly one error message is expected; the recorded titles are added to the failure
			// message.
			assertEquals(List.of(LocalizedStrings.getString("ErrorReport.1")), dialogs.errors, String.valueOf(dialogs.titles));
		}
		// Afterwards the failed file is neither a loaded PDF document nor the handler's file.
		assertFalse(AppHarness.onFx(() -> handler.getDocument() instanceof PdfSignableDocument || damaged.equals(handler.getFile())));
	}

	@Test
	void propertiesAndSignatureDetailsDialogsShowPdfData() throws Exception {
		File pdf = signedPdf();
		open(pdf);
		SignPanel panel = AppHarness.start().getContent();
		try (Dialogs dialogs = new Dialogs()) {
			AppHarness.onFx(() -> {
				// The properties dialog falls to the Dialogs fallback branch, which stores its
				// text fields under the dialog's title.
				panel.showDocumentProperties();
				return null;
			});
			List<String> properties = dialogs.fields.get(LocalizedStrings.getString("PdfPropertiesContainer.0"));
			assertNotNull(properties, String.valueOf(dialogs.titles));
			// Title and author as written by pdf(), and the page count of 3.
			assertTrue(properties.containsAll(List.of("Test contract", "Anna Test", "3")), String.valueOf(properties));

			AppHarness.onFx(() -> {
				// The details dialog is opened for the field name that signedPdf's signing
				// produced.
				panel.showSignatureDetails("Signature1");
				return null;
			});
			List<String> details = dialogs.fields.get(LocalizedStrings.getString("PdfSignatureContainer.0"));
			assertNotNull(details, String.valueOf(dialogs.titles));
			assertTrue(details.containsAll(List.of("Signature1", "Anna Testa")), String.valueOf(details));
			// labelled maps each label's text without its colon to the field beside it or below
			// it.
			assertEquals("Approval", dialogs.labelled.get(LocalizedStrings.getString("PdfSignatureContainer.9")));
			assertEquals("Riga", dialogs.labelled.get(LocalizedStrings.getString("PdfSignatureContainer.10")));
		}
	}

	/** A PDF signed once from the toolbar, with reason and location typed in the parameters panel; made once. */
	private static synchronized File signedPdf() throws Exception {
		// synchronized with the null check, so the signing happens once even when callers overlap.
		if (signed == null) {
			card();
			File pdf = pdf("contract.pdf", 3, null);
			// Invisible, so signing needs no position and the signature adds no appearance on the
			// page.
			AppPreferences.setPdfSignatureVisible(false);
			open(pdf);
			AppHarness.onFx(() -> {
				// The panel's fields, found by the words the signature details use for reason and location.
				fieldOf(LocalizedStrings.getString("PdfSignatureContainer.9")).setText("Approval");
				fieldOf(LocalizedStrings.getString("PdfSignatureContainer.10")).setText("Riga");
				return null;
			});
			signFromToolbar(pdf);
			signed = pdf;
		}
		return signed;
	}

	/** Presses the card button; answers validation, PIN and the save prompt; returns once the file is saved signed. */
	private static void signFromToolbar(File pdf) throws Exception {
		DocumentHandler handler = handler();
		// The signature count on disk before signing; the wait needs one more signature and an
		// unmodified document, which shows the file was saved.
		int count = signaturesIn(pdf);
		try (Dialogs dialogs = new Dialogs()) {
			AppHarness.press(main(), LocalizedStrings.getString("AppToolBar.7"));
			// Allows up to 120 for the card, OCSP and time-stamp exchanges; the message lists the
			// dialogs and errors seen, to help find a failure.
			assertNotNull(AppHarness.waitFor(() -> !handler.isModified() && signaturesIn(pdf) == count + 1 ? true : null, 120),
					"signed and saved: " + dialogs.titles + dialogs.errors);
		}
	}

	private static int signaturesIn(File pdf) {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return doc.getSignatureDictionaries().size();
		} catch (Exception e) {
			// -1 while the file cannot be read, so a file that is only partly written does not
			// count as signed.
			return -1;
		}
	}

	/** The test card and its CA services, set in the program's settings; made once. */
	private static synchronized void card() throws Exception {
		if (card) {
			return;
		}
		int port;
		// Port 0 lets the system pick a free loopback port; the socket closes at once, so the PKI
		// server can bind it, and the script gets the same number.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// The script is in stubs/ of the checkout that holds the working directory.
		File script = null;
		// Walks up from the working directory until a parent holds stubs/make-test-card.sh.
		for (File d = new File("").getAbsoluteFile(); d != null && (script == null || !script.isFile()); d = d.getParentFile()) {
			script = new File(d, "stubs/make-test-card.sh");
		}
		Path pki = dir.resolve("pki");
		Process process = new ProcessBuilder("bash", script.getPath(), pki.toString(), String.valueOf(port))
				.redirectErrorStream(true).start();
		// The output is read in full before waitFor, so a full pipe cannot stall the script; it
		// becomes the assertion message if the exit code is not 0.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		// The CA files made by the script back the local server on the chosen port.
		new PkiServer(pki.resolve("ca").toFile()).start(port);
		AppHarness.start();
		// The settings point the program at the card and trust directories the script made and at
		// the local time-stamp URL.
		ConfigManager.setProperty("card.dir", pki.resolve("card").toString());
		ConfigManager.setProperty("trust.dir", pki.resolve("trust").toString());
		ConfigManager.setProperty("tsp.responder.url", "http://127.0.0.1:" + port + "/tsa");
		// Set last, so a setup that fails partway is tried again on the next call.
		card = true;
	}

	/** An A4 PDF with title and author, optionally with an unsigned signature field on page 1. */
	private static File pdf(String name, int pages, PDRectangle field) throws Exception {
		File file = dir.resolve(name).toFile();
		try (PDDocument doc = new PDDocument()) {
			// Pages are numbered from 1, and each shows "Page n" 72 points from the left and 760
			// points up from the bottom.
			for (int i = 1; i <= pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
					content.newLineAtOffset(72, 760);
					content.showText("Page " + i);
					content.endText();
				}
			}
			// Title and author are what the properties test expects to see.
			doc.getDocumentInformation().setTitle("Test contract");
			doc.getDocumentInformation().setAuthor("Anna Test");
			if (field != null) {
				// An AcroForm with one unsigned signature field, used to mark taken space on page
				// 1.
				PDAcroForm form = new PDAcroForm(doc);
				doc.getDocumentCatalog().setAcroForm(form);
				PDSignatureField signatureField = new PDSignatureField(form);
				PDAnnotationWidget widget = signatureField.getWidgets().get(0);
				widget.setRectangle(field);
				// The widget is both linked to page 1 and added to that page's annotation list, so
				// it can be found from the page.
				widget.setPage(doc.getPage(0));
				doc.getPage(0).getAnnotations().add(widget);
				form.getFields().add(signatureField);
			}
			doc.save(file);
		}
		return file;
	}

	/** Opens the file as File > Open does, answering the validation of a signed one. */
	private static void open(File pdf) throws Exception {
		DocumentHandler handler = handler();
		try (Dialogs dialogs = new Dialogs()) {
			AppHarness.onFx(() -> {
				handler.openFile(pdf);
				return null;
			});
		}
		// Once the dialogs are closed, the handler's file must be the opened file.
		assertEquals(pdf, AppHarness.onFx(handler::getFile));
	}

	private static PlacementRequest request(double x, double y, double w, double h, boolean force) {
		PlacementRequest request = new PlacementRequest();
		// Page 1 with x, y, width and height measured in the same way as the preferences set
		// above.
		request.signature = new PdfVisualSignature(1, x, y, w, h);
		request.forcePosition = force;
		return request;
	}

	/** A mouse drag on the overlay from one point to another, in its own coordinates. */
	private static void drag(Pane overlay, double fromX, double fromY, double toX, double toY) {
		// Press, a drag to the midpoint, a drag to the end and release, so the handlers see
		// movement between press and release.
		mouse(overlay, MouseEvent.MOUSE_PRESSED, fromX, fromY);
		mouse(overlay, MouseEvent.MOUSE_DRAGGED, (fromX + toX) / 2, (fromY + toY) / 2);
		mouse(overlay, MouseEvent.MOUSE_DRAGGED, toX, toY);
		mouse(overlay, MouseEvent.MOUSE_RELEASED, toX, toY);
	}

	private static void mouse(Pane overlay, javafx.event.EventType<MouseEvent> type, double x, double y) {
		// MouseEvent takes scene coordinates, so the overlay-local point is converted first.
		javafx.geometry.Point2D scene = overlay.localToScene(x, y);
		// Fired straight at the overlay with the primary button down; no real pointer moves.
		Event.fireEvent(overlay, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null));
	}

	private static DocumentHandler handler() throws Exception {
		// Takes the controller from the frame that AppHarness.start returns, read again on each
		// call.
		return AppHarness.start().getContent().getDocumentController();
	}

	private static Stage main() throws Exception {
		return AppHarness.start().getStage();
	}

	/** The first node of this type under the root that passes the test, or null. Call on the FX thread. */
	private static <T> T node(Stage stage, Class<T> type, java.util.function.Predicate<T> test) {
		return find(stage.getScene().getRoot(), type, test);
	}

	private static <T> T find(Node node, Class<T> type, java.util.function.Predicate<T> test) {
		// A hidden node is never returned, but its children are still searched, depth first, in
		// child order.
		if (type.isInstance(node) && node.isVisible() && test.test(type.cast(node))) {
			return type.cast(node);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text field that a form labels with this text ("text:"), beside or below the label. Call on the FX thread. */
	private static TextInputControl fieldOf(String text) throws Exception {
		// Form labels end in a colon, so the label is matched on the text plus ":".
		Label label = node(main(), Label.class, l -> (text + ":").equals(l.getText()));
		return labelled(label);
	}

	private static TextInputControl labelled(Label label) {
		// A label with no GridPane row index counts as row 0.
		int row = GridPane.getRowIndex(label) != null ? GridPane.getRowIndex(label) : 0;
		for (Node node : label.getParent().getChildrenUnmodifiable()) {
			Integer r = GridPane.getRowIndex(node);
			int column = GridPane.getColumnIndex(node) != null ? GridPane.getColumnIndex(node) : 0;
			// Matches a text field in the next row, below the label, or in the same row at column
			// 1, beside it.
			if (node instanceof TextInputControl && r != null && (r == row + 1 || (r == row && column == 1))) {
				return (TextInputControl) node;
			}
		}
		return null;
	}

	/**
	 * Answers the program's dialogs while open, as a user does: a finished validation is closed, the
	 * PIN dialog gets the card's PINs, the save prompt saves, an error is read and closed. Other
	 * dialogs are read (titles, field texts by label) and closed.
	 */
	private static final class Dialogs implements AutoCloseable {

		/**
		 * Synchronized, because the dialog thread adds to these while the test thread reads them.
		 */
		final List<String> titles = Collections.synchronizedList(new ArrayList<>());
		final List<String> errors = Collections.synchronizedList(new ArrayList<>());
		final Map<String, List<String>> fields = Collections.synchronizedMap(new HashMap<>());
		final Map<String, String> labelled = Collections.synchronizedMap(new HashMap<>());
		/**
		 * volatile, so the loop sees the stop that close sets from another thread.
		 */
		private volatile boolean stop;
		private final Thread thread = new Thread(this::run, "dialogs");

		Dialogs() {
			// Daemon, so a thread left behind cannot keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		private void run() {
			while (!stop) {
				try {
					// Collects the showing stages other than the main window in one FX call; each
					// stage is then answered with separate FX calls.
					List<Stage> stages = AppHarness.onFx(() -> {
						List<Stage> open = new ArrayList<>();
						for (Window window : Window.getWindows()) {
							if (window instanceof Stage && window.isShowing() && window != AppHarness.start().getStage()) {
								open.add((Stage) window);
							}
						}
						return open;
					});
					for (Stage stage : stages) {
						try {
							answer(stage);
						} catch (Exception e) {
							// the dialog went away meanwhile; look again
						}
					}
					// Pauses 200 ms between rounds.
					Thread.sleep(200);
				} catch (Exception e) {
					// the toolkit is busy; look again
				}
			}
		}

		private void answer(Stage stage) throws Exception {
			String title = AppHarness.onFx(stage::getTitle);
			if (LocalizedStrings.getString("ValidationContainer.0").equals(title)) {
				// Closed once the result is in, as the Details button shows.
				if (AppHarness.onFx(() -> node(stage, Button.class, b -> LocalizedStrings.getString("details").equals(b.getText())) != null)) {
					record(title);
					AppHarness.press(stage, LocalizedStrings.getString("cancel"));
				}
			} else if (LocalizedStrings.getString("PasswordDialog.0").equals(title)) {
				record(title);
				AppHarness.onFx(() -> {
					// Every enabled password field gets a PIN chosen by the label in the same
					// GridPane row.
					for (Node node : stage.getScene().getRoot().lookupAll(".password-field")) {
						PasswordField field = (PasswordField) node;
						if (!field.isDisabled()) {
							Label label = null;
							for (Node other : field.getParent().getChildrenUnmodifiable()) {
								if (other instanceof Label && GridPane.getRowIndex(other) != null
										&& GridPane.getRowIndex(other).equals(GridPane.getRowIndex(field))) {
									label = (Label) other;
								}
							}
							field.setText(label != null && label.getText().contains("1") ? PIN1 : PIN2);
						}
					}
					return null;
				});
				// Confirms the dialog with the PINs filled in.
				AppHarness.press(stage, LocalizedStrings.getString("PasswordDialog.8"));
			} else if (LocalizedStrings.getString("AppPanel.20").equals(title)) {
				record(title);
				// The save prompt is answered by saving, which writes the signed file.
				AppHarness.press(stage, LocalizedStrings.getString("action_save.name"));
			} else if (LocalizedStrings.getString("error").equals(title)) {
				record(title);
				// The error text is the first visible non-empty label that differs from the title.
				errors.add(AppHarness.onFx(() -> node(stage, Label.class,
						l -> l.getText() != null && !l.getText().equals(title) && !l.getText().isEmpty()).getText()));
				AppHarness.press(stage, LocalizedStrings.getString("ok"));
			} else {
				record(title);
				AppHarness.onFx(() -> {
					List<String> texts = new ArrayList<>();
					// Collects every text field's value, then pairs each label ending in a colon
					// with its field.
					for (Node node : stage.getScene().getRoot().lookupAll(".text-input")) {
						texts.add(((TextInputControl) node).getText());
					}
					for (Node node : stage.getScene().getRoot().lookupAll(".label")) {
						if (node instanceof Label && ((Label) node).getText() != null && ((Label) node).getText().endsWith(":")) {
							TextInputControl field = labelled((Label) node);
							if (field != null) {
								String text = ((Label) node).getText();
								// The key is the label text without its trailing colon; the same
								// label in a later dialog overwrites the earlier value.
								labelled.put(text.substring(0, text.length() - 1), field.getText());
							}
						}
					}
					fields.put(title, texts);
					return null;
				});
				AppHarness.press(stage, LocalizedStrings.getString("close"));
			}
		}

		private void record(String title) {
			// A repeated title is recorded once, because a dialog is seen again on each 200 ms
			// round until it closes.
			if (titles.isEmpty() || !title.equals(titles.get(titles.size() - 1))) {
				titles.add(title);
			}
		}

		@Override
		public void close() throws Exception {
			// Ends the loop; join waits up to 10 s for the current round to finish.
			stop = true;
			thread.join(10000);
		}
	}

}
