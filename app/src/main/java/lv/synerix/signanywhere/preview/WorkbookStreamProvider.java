/*
 * Supplies external streams for a workbook. When a default path is given, it logs that path as
 * skipped and provides an empty in-memory stream. On close it closes any stream that was set and
 * rethrows failures unchecked.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.cells.IStreamProvider;
import com.aspose.cells.StreamProviderOptions;

import java.io.ByteArrayOutputStream;

public class WorkbookStreamProvider implements IStreamProvider {
	final SpreadsheetProvider owner;

	public WorkbookStreamProvider(SpreadsheetProvider owner) {
		this.owner = owner;
	}

	@Override
	public void initStream(StreamProviderOptions options) {
		String path = options.getDefaultPath();
		if(path != null) {
			SpreadsheetProvider.log.debug("initStream SKIP: " + path); //$NON-NLS-1$
			// Anything written to this stream stays in memory and is discarded.
			options.setStream(new ByteArrayOutputStream());
		}
	}

	@Override
	public void closeStream(StreamProviderOptions cso) {
		try {
			if(cso.getStream() != null) {
				cso.getStream().close();
			}
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows the given throwable unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
