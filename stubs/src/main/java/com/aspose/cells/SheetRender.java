// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: splits a sheet's used cells into A4 pages and draws a page as a grid in a JPEG image.
package com.aspose.cells;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Shows the cell values as formatted by Apache POI (formulas by their cached results) in a plain
 * grid; pages run down the rows first, then across the columns.
 */
public class SheetRender {
    /**
     * The page is always A4 portrait with 36-point margins; the sheet's own page setup (paper,
     * orientation, margins, print area), which Aspose.Cells follows, is not read.
     */
    private static final float PAGE_WIDTH = 595.3f;
    private static final float PAGE_HEIGHT = 841.9f;
    private static final float MARGIN = 36f;
    private static final float PADDING = 2f;

    private final Sheet sheet;
    private final ImageOrPrintOptions options;
    private final DataFormatter formatter = new DataFormatter();
    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    /** Each page as {rows, columns}, both lists of visible indexes. */
    private final List<int[][]> pages = new ArrayList<>();

    public SheetRender(Worksheet worksheet, ImageOrPrintOptions options) {
        this.sheet = worksheet.sheet;
        this.options = options;
        formatter.setUseCachedValuesForFormulaCells(true);
        int lastRow = -1;
        int lastColumn = -1;
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (!formatter.formatCellValue(cell).isEmpty()) {
                    lastRow = Math.max(lastRow, row.getRowNum());
                    lastColumn = Math.max(lastColumn, cell.getColumnIndex());
                }
            }
        }
        List<int[]> rowGroups = new ArrayList<>();
        List<int[]> columnGroups = new ArrayList<>();
        if (lastRow >= 0) {
            List<Integer> rows = new ArrayList<>();
            List<Float> heights = new ArrayList<>();
            for (int r = 0; r <= lastRow; r++) {
                Row row = sheet.getRow(r);
                if (row == null || !row.getZeroHeight()) {
                    rows.add(r);
                    heights.add(rowHeight(r));
                }
            }
            List<Integer> columns = new ArrayList<>();
            List<Float> widths = new ArrayList<>();
            for (int c = 0; c <= lastColumn; c++) {
                if (!sheet.isColumnHidden(c)) {
                    columns.add(c);
                    widths.add(columnWidth(c));
                }
            }
            rowGroups = group(rows, heights, PAGE_HEIGHT - 2 * MARGIN);
            columnGroups = group(columns, widths, PAGE_WIDTH - 2 * MARGIN);
        }
        for (int[] columnGroup : columnGroups) {
            for (int[] rowGroup : rowGroups) {
                pages.add(new int[][] {rowGroup, columnGroup});
            }
        }
        if (pages.isEmpty() && options.outputBlankPageWhenNothingToPrint) {
            pages.add(new int[][] {new int[0], new int[0]});
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    public void toImage(int pageIndex, OutputStream output) {
        if (options.imageType != ImageOrPrintOptions.JPEG) {
            throw new UnsupportedOperationException("Aspose.Cells stand-in writes JPEG images only");
        }
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new IllegalArgumentException("pageIndex: " + pageIndex);
        }
        int[] rows = pages.get(pageIndex)[0];
        int[] columns = pages.get(pageIndex)[1];
        float scaleX = options.horizontalResolution / 72f;
        float scaleY = options.verticalResolution / 72f;
        int width = Math.max(1, Math.round(PAGE_WIDTH * scaleX));
        int height = Math.max(1, Math.round(PAGE_HEIGHT * scaleY));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.scale(scaleX, scaleY);
            g.setFont(font);
            g.setStroke(new BasicStroke(0.5f));
            FontMetrics metrics = g.getFontMetrics();
            float y = MARGIN;
            for (int r : rows) {
                float rowHeight = rowHeight(r);
                Row row = sheet.getRow(r);
                float x = MARGIN;
                for (int c : columns) {
                    float columnWidth = columnWidth(c);
                    Rectangle2D.Float box = new Rectangle2D.Float(x, y, columnWidth, rowHeight);
                    g.setColor(Color.LIGHT_GRAY);
                    g.draw(box);
                    Cell cell = row == null ? null : row.getCell(c);
                    // Only the formatted value is drawn, in one fixed font, right-aligned for
                    // numbers and left-aligned otherwise, and clipped to its own cell. The cell's
                    // fonts, fills, borders and alignment, which Aspose.Cells renders, are
                    // ignored.
                    String text = cell == null ? "" : formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        float textX = x + PADDING;
                        if (isNumeric(cell)) {
                            textX = x + columnWidth - PADDING - metrics.stringWidth(text);
                        }
                        float baseline = y + (rowHeight + metrics.getAscent() - metrics.getDescent()) / 2;
                        g.setColor(Color.BLACK);
                        g.setClip(box);
                        g.drawString(text, textX, baseline);
                        g.setClip(null);
                    }
                    x += columnWidth;
                }
                y += rowHeight;
            }
        } finally {
            g.dispose();
        }
        try {
            writeJpeg(image, options.quality, output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private float rowHeight(int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
    }

    /** Column widths come in pixels at 96 dpi; 0.75 converts them to points. */
    private float columnWidth(int columnIndex) {
        return sheet.getColumnWidthInPixels(columnIndex) * 0.75f;
    }

    private static boolean isNumeric(Cell cell) {
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        return type == CellType.NUMERIC;
    }

    /**
     * Splits the indexes into runs whose sizes fit the limit; a single index larger than the limit
     * gets a run of its own and is clipped on its page.
     */
    private static List<int[]> group(List<Integer> indexes, List<Float> sizes, float limit) {
        List<int[]> groups = new ArrayList<>();
        int start = 0;
        float used = 0;
        for (int i = 0; i < indexes.size(); i++) {
            if (i > start && used + sizes.get(i) > limit) {
                groups.add(toArray(indexes.subList(start, i)));
                start = i;
                used = 0;
            }
            used += sizes.get(i);
        }
        if (start < indexes.size()) {
            groups.add(toArray(indexes.subList(start, indexes.size())));
        }
        return groups;
    }

    private static int[] toArray(List<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).toArray();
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
