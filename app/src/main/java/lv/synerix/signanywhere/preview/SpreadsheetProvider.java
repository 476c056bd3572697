/*
 * Renders .xls, .xlsx and .ods files, matched by name ending, through a SheetRender built once
 * over the first worksheet. Each getImage call renders one page into a memory buffer and decodes
 * it into a JavaFX Image, ignoring the available size. External streams that the workbook requests
 * are routed to WorkbookStreamProvider.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Spreadsheet provider.
 * 
 */
public class SpreadsheetProvider extends PreviewProvider {
	static final Logger log = LogManager.getLogger(SpreadsheetProvider.class);
	private static final String[] SUPPORTED_EXTENSIONS = {
			"xls", "xlsx", "ods"
	};
	private Workbook workbook;
	private SheetRender sheetRender;

	public static boolean isSupported(String name) {
		return endsWithAny(name, SUPPORTED_EXTENSIONS);
	}
	
	SpreadsheetProvider(File file) {
		log.debug("load file:" + file); //$NON-NLS-1$
		workbook = new Workbook(file.getAbsolutePath());
		workbook.getSettings().setUpdateLinksType(1);
		workbook.getSettings().setStreamProvider(new WorkbookStreamProvider(this));
		// Only the first worksheet is used, so the page count and the pages come from it alone.
		Worksheet sheet = workbook.getWorksheets().get(0);
		ImageOrPrintOptions options = new ImageOrPrintOptions();
		options.setImageType(5);
		// A blank sheet still yields one page instead of none.
		options.setOutputBlankPageWhenNothingToPrint(true);
		options.setQuality(97);
		// A fixed 150 DPI in both directions means the image size does not depend on the preview
		// area.
		options.setVerticalResolution(150);
		options.setHorizontalResolution(150);
	    sheetRender = new SheetRender(sheet, options);
	}
	
	@Override
	public void close() {
		sheetRender = null;
		// The render reference is cleared before the workbook is disposed.
		workbook.dispose();
		workbook = null;
	}

	@Override
	public int getPageCount() {
		return sheetRender.getPageCount();
	}

	@Override
	public Image getImage(int page, double availableWidth, double availableHeight) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole page image is buffered in memory and copied into a byte array before it is
		// decoded.
		this.sheetRender.toImage(page, baos);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return new Image(bais);
	}

}
