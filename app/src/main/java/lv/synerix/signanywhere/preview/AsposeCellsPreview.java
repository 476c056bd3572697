/*
 * Renders spreadsheets as page images through Aspose.Cells. The constructor loads the workbook and
 * builds a single SheetRender for its first worksheet only. getPageCount and getImage both read
 * that renderer. close disposes the workbook and clears both fields, so it must be the last call.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.SheetRender;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javafx.scene.image.Image;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsposeCellsPreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(AsposeCellsPreview.class);
    private static final String[] extensions = new String[] {
        "xls", "xlsx", "ods"
    };

    private Workbook workbook;
    private SheetRender renderer;

    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    @SneakyThrows
    AsposeCellsPreview(File file) {
        LOG.debug("load file:" + file);
        // Checked exceptions from loading are rethrown unchecked through @SneakyThrows, so
        // PreviewProvider.create sees them as a failure.
        workbook = new Workbook(file.getAbsolutePath());
        Worksheet worksheet = workbook.getWorksheets().get(0);
        ImageOrPrintOptions options = new ImageOrPrintOptions();
        options.setImageType(5);
        options.setOutputBlankPageWhenNothingToPrint(true);
        options.setQuality(97);
        // Both resolutions use the same value, so rendered pixels are square and pages keep their
        // aspect ratio.
        int dpi = 150;
        options.setVerticalResolution(dpi);
        options.setHorizontalResolution(dpi);
        renderer = new SheetRender(worksheet, options);
    }

    @Override
    public void close() {
        renderer = null;
        workbook.dispose();
        workbook = null;
    }

    @Override
    public int getPageCount() {
        return renderer.getPageCount();
    }

    @Override
    @SneakyThrows
    public Image getImage(int page, double viewWidth, double viewHeight) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        renderer.toImage(page, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new Image(bais);
    }
}
