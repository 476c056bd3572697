// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: opens an .xls or .xlsx workbook read-only through Apache POI.
package com.aspose.cells;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Formats Apache POI cannot read (such as .ods) make the constructor throw, which callers turn
 * into their "preview not available" placeholder.
 */
public class Workbook {
    private final org.apache.poi.ss.usermodel.Workbook workbook;
    private final WorkbookSettings settings = new WorkbookSettings();

    public Workbook(String fileName) {
        try {
            workbook = WorkbookFactory.create(new File(fileName), null, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public WorksheetCollection getWorksheets() {
        return new WorksheetCollection(workbook);
    }

    public WorkbookSettings getSettings() {
        return settings;
    }

    public void dispose() {
        try {
            workbook.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
