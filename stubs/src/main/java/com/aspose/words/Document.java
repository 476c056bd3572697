// Stand-in for the Aspose.Words for Java library, written for this project from its callers: lays a document's text out on A4 pages and saves a page as a JPEG image.
package com.aspose.words;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Only the text is laid out: plain text and XML files in the given encoding (UTF-8 when none is
 * given), and the text of .docx files as read by Apache POI. Other formats are not loaded: the
 * constructor throws, which callers turn into their "preview not available" placeholder.
 */
public class Document {
    private static final float PAGE_WIDTH = 595.3f;
    private static final float PAGE_HEIGHT = 841.9f;
    private static final float MARGIN = 56.7f;

    private final Font font;
    private final List<List<String>> pages = new ArrayList<>();

    /**
     * Picks the format from the file name's extension and loads only .docx files (as bare text
     * through Apache POI) and names that map to a text or XML content type. Real Aspose.Words
     * detects the format from the content and also loads DOC, RTF, HTML and other formats, where
     * this stub throws.
     */
    public Document(String fileName, LoadOptions options) {
        File file = new File(fileName);
        String name = file.getName().toLowerCase(Locale.ROOT);
        String text;
        try {
            if (name.endsWith(".docx")) {
                font = new Font(Font.SERIF, Font.PLAIN, 11);
                text = readDocx(file);
            } else if (isText(name)) {
                font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
                Charset encoding = options != null && options.encoding != null ? options.encoding : StandardCharsets.UTF_8;
                text = new String(Files.readAllBytes(file.toPath()), encoding);
            } else {
                throw new UnsupportedOperationException("Aspose.Words stand-in cannot load this format: " + file.getName());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Fonts, styles, images and tables are dropped: every page holds the extracted text in one
        // fixed font on A4 with fixed margins. Aspose.Words instead lays out the document's own
        // formatting and page setup.
        layOut(text);
    }

    public int getPageCount() {
        return pages.size();
    }

    public PageInfo getPageInfo(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new IllegalArgumentException("pageIndex: " + pageIndex);
        }
        // Always the A4 width, whatever the document's page setup, unlike Aspose.Words, which
        // reports the size of each page.
        return new PageInfo(PAGE_WIDTH);
    }

    /**
     * Draws the page options.pageIndex at options.resolution dpi times options.scale and writes it
     * as a JPEG of options.jpegQuality.
     */
    public void save(OutputStream output, ImageSaveOptions options) {
        // Only JPEG is accepted here, while Aspose.Words also saves to PNG, PDF, DOCX and other
        // formats.
        if (options.saveFormat != SaveFormat.JPEG) {
            throw new UnsupportedOperationException("Aspose.Words stand-in saves JPEG images only");
        }
        List<String> lines = pages.get(options.pageIndex);
        float pixelsPerPoint = options.resolution / 72f * options.scale;
        int width = Math.max(1, Math.round(PAGE_WIDTH * pixelsPerPoint));
        int height = Math.max(1, Math.round(PAGE_HEIGHT * pixelsPerPoint));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.scale(pixelsPerPoint, pixelsPerPoint);
            g.setColor(Color.BLACK);
            g.setFont(font);
            LineMetrics metrics = font.getLineMetrics("Xg", fontContext());
            float y = MARGIN + metrics.getAscent();
            for (String line : lines) {
                if (!line.isEmpty()) {
                    g.drawString(line, MARGIN, y);
                }
                y += metrics.getHeight();
            }
        } finally {
            g.dispose();
        }
        try {
            writeJpeg(image, options.jpegQuality, output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isText(String name) {
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(name);
        return contentType != null && (contentType.startsWith("text/") || contentType.contains("/xml"));
    }

    private static String readDocx(File file) throws IOException {
        try (InputStream in = new FileInputStream(file);
                XWPFDocument document = new XWPFDocument(in);
                XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
            return extractor.getText();
        }
    }

    private static FontRenderContext fontContext() {
        return new FontRenderContext(null, true, true);
    }

    /**
     * Wraps each line of the text to the page width and fills pages top to bottom; an empty text
     * still gives one empty page.
     */
    private void layOut(String text) {
        FontRenderContext frc = fontContext();
        float lineHeight = font.getLineMetrics("Xg", frc).getHeight();
        int linesPerPage = Math.max(1, (int) ((PAGE_HEIGHT - 2 * MARGIN) / lineHeight));
        float wrapWidth = PAGE_WIDTH - 2 * MARGIN;
        List<String> lines = new ArrayList<>();
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        for (String paragraph : text.split("\r\n|\r|\n", -1)) {
            paragraph = paragraph.replace("\t", "    ").replaceAll("\\p{Cntrl}", "");
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            AttributedString styled = new AttributedString(paragraph);
            styled.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(styled.getIterator(), frc);
            int start = 0;
            while (start < paragraph.length()) {
                int end = measurer.nextOffset(wrapWidth);
                measurer.setPosition(end);
                lines.add(paragraph.substring(start, end));
                start = end;
            }
        }
        for (int i = 0; i < lines.size(); i += linesPerPage) {
            pages.add(new ArrayList<>(lines.subList(i, Math.min(lines.size(), i + linesPerPage))));
        }
        if (pages.isEmpty()) {
            pages.add(new ArrayList<>());
        }
    }

    private static void writeJpeg(BufferedImage image, int quality, OutputStream output) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(output)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }
}
