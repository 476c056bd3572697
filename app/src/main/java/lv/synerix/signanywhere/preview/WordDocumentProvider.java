/*
 * Loads word-processor documents, and names typed as text or XML, into a document model once.
 * Pages are counted at load time. Each requested page is rendered as a JPEG scaled toward the
 * available width. External resources referenced by the document are passed to
 * WordResourceLoadingCallback while loading.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.words.Document;
import com.aspose.words.ImageSaveOptions;
import com.aspose.words.LoadOptions;
import com.aspose.words.SaveFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javafx.scene.image.Image;

import lv.synerix.signanywhere.util.EncodingDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Word processor document provider.
 * 
 */
public class WordDocumentProvider extends PreviewProvider {
	static final Logger log = LogManager.getLogger(WordDocumentProvider.class);
	private Document document;
	private int pageCount = -1;
	private static final String[] CONTENT_TYPES = {
			"application/msword", "text/", "/xml" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	};
	private static final String[] SUPPORTED_EXTENSIONS = {
			"doc", "docx", "rtf", "odt"
	};

	/**
	 * The content type is checked first, so a name such as notes.txt, which maps to a text/ type,
	 * is accepted before the extension list is tried.
	 */
	public static boolean isSupported(String name) {
		if(supportsByContentType(name, CONTENT_TYPES)) {
			return true;
		}
		return endsWithAny(name, SUPPORTED_EXTENSIONS);
	}

	WordDocumentProvider(File file, String name) {
		log.debug("load: " + file + ", fileName: " + name); //$NON-NLS-1$ //$NON-NLS-2$
		LoadOptions options = new LoadOptions();
		options.setResourceLoadingCallback(new WordResourceLoadingCallback(this));
		// Unlike isSupported, the raw name is looked up here rather than the URL-encoded one.
		String contentType = URLConnection.getFileNameMap().getContentTypeFor(name);
		if(contentType != null && contentType.startsWith("text/")) { //$NON-NLS-1$
			// For text files the charset is detected from the file. When detection returns null,
			// the loader's default charset applies.
			String encoding = EncodingDetector.detectFile(file); 
			log.debug("load: " + encoding); //$NON-NLS-1$ 
			if(encoding != null) {
				options.setEncoding(Charset.forName(encoding));
			}
		}
		document = new Document(file.getAbsolutePath(), options);
		log.debug("file loaded, getPageCount..."); //$NON-NLS-1$ 
		// Counted once here; getPageCount returns this cached value.
		pageCount = document.getPageCount();
		log.debug("pageCount: " + pageCount); //$NON-NLS-1$ 
	}
	
	@Override
	public void close() {
		document = null;
	}

	@Override
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public Image getImage(int page, double availableWidth, double availableHeight) {
		ImageSaveOptions options = new ImageSaveOptions(SaveFormat.JPEG);
		options.setJpegQuality(97);
		options.setResolution(96f);	// DPI
		options.setPageIndex(page);
		float pageW = document.getPageInfo(page).getWidthInPoints();
		// A page 595 points wide with an available width of 1920 gives a scale of 1920/595, about
		// 3.23, which the next line caps at 2. A width of 0 leaves the scale at 1.
		float scale = computeScale(pageW, availableWidth);
		log.debug("getImage: pageW=" + pageW + ", scale=" + scale); //$NON-NLS-1$ //$NON-NLS-2$
		options.setScale(Math.min(2, scale));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		document.save(baos, options);
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return new Image(bais);
	}

}
