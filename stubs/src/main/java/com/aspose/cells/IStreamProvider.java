// Stand-in for the Aspose.Cells for Java library, written for this project from its callers: supplies the streams of resources a workbook links to.
package com.aspose.cells;

public interface IStreamProvider {

    void initStream(StreamProviderOptions options);

    void closeStream(StreamProviderOptions options);
}
