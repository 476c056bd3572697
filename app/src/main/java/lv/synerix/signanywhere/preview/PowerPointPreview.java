/*
 * Declares the presentation extensions used when a preview type is chosen. Constructing one always
 * throws a RuntimeException with "not supported" from rejectUnsupported, before the
 * AsposePdfPreview byte-array constructor can run.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerPointPreview extends AsposePdfPreview {

    private static final Logger LOG = LogManager.getLogger(PowerPointPreview.class);
    private static final String[] extensions = new String[] {
        "ppt", "pptx", "odp"
    };

    /**
     * Hides AsposePdfPreview.supports, which matches only pdf.
     */
    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    private static byte[] rejectUnsupported(File file) {
        throw new RuntimeException("not supported");
    }

    PowerPointPreview(File file) {
        super(rejectUnsupported(file));
    }

}
