// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: the sheets of a workbook.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Workbook;

public class WorksheetCollection {
    private final Workbook workbook;

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
    }

    public Worksheet get(int index) {
        return new Worksheet(workbook.getSheetAt(index));
    }
}
