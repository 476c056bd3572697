// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: workbook settings for external links and linked resources.
package com.aspose.cells;

/**
 * Kept for the caller: the stand-in reads only the workbook's own cells, never updates an external
 * link and never loads a linked resource, so neither setting has anything to act on.
 */
public class WorkbookSettings {
    int updateLinksType;
    IStreamProvider streamProvider;

    WorkbookSettings() {
    }

    public void setUpdateLinksType(int updateLinksType) {
        this.updateLinksType = updateLinksType;
    }

    public void setStreamProvider(IStreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }
}
