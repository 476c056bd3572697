/*
 * Wraps one png, jpg or gif file, matched by a case-insensitive name ending, as a single-page
 * preview whose image is loaded once in the constructor.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;

import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single image provider.
 * 
 */
public class ImageProvider extends PreviewProvider {
	private static final Logger log = LogManager.getLogger(ImageProvider.class);
	private static final String[] SUPPORTED_EXTENSIONS = {
			"png", "jpg", "gif"
	};
	private Image image;

	public static boolean isSupported(String name) {
		return endsWithAny(name, SUPPORTED_EXTENSIONS);
	}
	
	ImageProvider(File file) {
		try {
			// Zero width and height keep the natural size, and the final false loads the image on
			// the calling thread.
			image = new Image(file.toURI().toURL().toExternalForm(), 0, 0, true, false, false);
		} catch(Throwable e) {
			// A checked MalformedURLException from toURL leaves here unwrapped.
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public void close() {
		image = null;
	}

	@Override
	public int getPageCount() {
		return 1;
	}

	@Override
	public Image getImage(int page, double availableWidth, double availableHeight) {
		// Only page 0 exists. The size arguments are ignored.
		if(page != 0) {
			throw new IllegalArgumentException("page: " + page);
		}
		return image;
	}

	/**
	 * Rethrows the given throwable unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates even when it is checked.
		throw (T) thrown;
	}

}
