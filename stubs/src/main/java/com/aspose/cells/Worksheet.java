// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: one sheet of a workbook, read through Apache POI.
package com.aspose.cells;

import org.apache.poi.ss.usermodel.Sheet;

public class Worksheet {
    final Sheet sheet;

    Worksheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
