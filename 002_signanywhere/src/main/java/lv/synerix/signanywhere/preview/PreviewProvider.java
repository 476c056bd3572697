package lv.synerix.signanywhere.preview;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.scene.image.Image;
import javafx.scene.media.Media;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.util.FileUtils;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The media preview provider. 
 */
public abstract class PreviewProvider {
	private static final Logger log = LogManager.getLogger(PreviewProvider.class);
	private static boolean licenseApplied = false;
	
	/**
	 * Checks run in order and the first match wins. The Word check also accepts any name whose
	 * content type contains text/ or /xml, so it takes such names before the spreadsheet and image
	 * checks. Any failure, including a missing or non-regular file or no match, deletes the cached
	 * copy and is rethrown as a RuntimeException naming the file.
	 */
	public static PreviewProvider createProvider(File file, String name) {
		PreviewProvider provider = null;
		File cachedFile = null;
		log.debug("getProvider: " + name); //$NON-NLS-1$

		try {
			if(file != null && file.isFile()) {
				cachedFile = cacheFile(file);
				if(PdfProvider.isSupported(name)) {
					// Only the document-library providers need the license; images are loaded
					// without it.
					applyLicense(false);
					provider = new PdfProvider(cachedFile);
				} else if(WordDocumentProvider.isSupported(name)) {
					applyLicense(false);
					provider = new WordDocumentProvider(cachedFile, name);
				} else if(SpreadsheetProvider.isSupported(name)) {
					applyLicense(false);
					provider = new SpreadsheetProvider(cachedFile);
				} else if(ImageProvider.isSupported(name)) {
					provider = new ImageProvider(cachedFile);
				} else if(MediaProvider.isSupported(name)) {
				}
			}
			// A null provider means the file was not a regular file or no check matched.
			if(provider == null) {
				throw new RuntimeException("Unsupported"); //$NON-NLS-1$
			}
		} catch(Throwable t) {
			log.error(t.getMessage(), t);
			FileUtils.delete(cachedFile);
			throw new RuntimeException("Preview not available: " + name, t); //$NON-NLS-1$
		}

		return provider;
	}
	
	/**
	 * Deletes the whole cache directory; false means the data directory is not created just for
	 * this.
	 */
	public static void clearCache() {
		FileUtils.delete(getCacheDir(false));
	}
	
	/**
	 * The cached name is the hex digest of the file contents plus the original extension, for
	 * example "<hex>.docx". Identical content maps to the same file, so an existing copy is reused
	 * instead of being copied again.
	 */
	private static File cacheFile(File file) {
		String hash = StringUtilities.hex(FileUtils.digest(file));
		String extension = FileUtils.getExtension(file);
		if(extension != null) {
			hash += "." + extension; //$NON-NLS-1$
		}
		File cachedFile = new File(getCacheDir(true), hash);
		if(cachedFile.isFile()) {
		} else {
			FileUtils.copy(file, cachedFile);
		}
		return cachedFile;
	}
	
	/**
	 * With mk true the data directory and the cache directory are created if missing; with false
	 * only the path is built.
	 */
	private static File getCacheDir(boolean mk) {
		File dir = new File(AppDirectories.getDataDir(mk), "FilePreview"); //$NON-NLS-1$
		if(mk && !dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	/**
	 * Abstract provider release method.
	 */
	public abstract void release();
	
	/**
	 * The number of pages in document.
	 * 
	 * @return page count
	 */
	public abstract int getPageCount();
	
	/**
	 * Get image from the given page scaled to the size closest to availableWidth, availableHeight.
	 * @param page zero based page index
	 * @param availableWidth available width for preview
	 * @param availableHeight available height for preview
	 * @return Image
	 */
	public abstract Image getImage(int page, double availableWidth, double availableHeight);
	
	/**
	 * If the preview is of media.
	 */
	public boolean isPlayable() {
		return false;
	}
	
	/**
	 * Get the {@link Media} for preview. <p>
	 * 
	 * If the document passed is not or does not contain media, null is returned
	 * 
	 * @return media
	 */
	public Media getMedia() {
		return null;
	}
	
	/**
	 * Returns true if text ends with any of items.<p>
	 * 
	 * Easy way to determine file type extension.
	 * 
	 * @param text the text to look at
	 * @param items items
	 * @return <b>true</b> if text ends with any of items
	 */
	protected static boolean endsWithAny(String text, String... items) {
		// Only the text is lowercased, so items must be given in lower case. The match is a plain
		// suffix with no dot, so "fooxls" also matches "xls".
		text = text.toLowerCase();
		for(String item : items) {
			if(text.endsWith(item)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if the content type looked up for name contains one of types.
	 * 
	 * @param name name to look at
	 * @param types types
	 * @return <b>true</b> if the content type contains any of types
	 * @see java.net.FileNameMap#getContentTypeFor(String)
	 */
	protected static boolean supportsByContentType(String name, String... types) {
		try {
			// The name is URL-encoded before the lookup. Any exception is logged and treated as
			// unsupported. Matching is by substring on the lowercased type, so "text/plain"
			// matches "text/".
			String mime = URLConnection.getFileNameMap().getContentTypeFor(URLEncoder.encode(name, StandardCharsets.UTF_8)); 
			log.debug("supportsByContentType: " + mime); //$NON-NLS-1$
			if(mime != null) {
				mime = mime.toLowerCase();
				for(String type : types) {
					if(mime.contains(type)) {
						return true;
					}
				}
			}
		} catch(Exception e) {
			log.warn(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Compute the float scale needed to fill the availableSize.
	 * @param size the size of the content
	 * @param availableSize the size to be filled by content
	 * @return scale
	 */
	protected float computeScale(double size, double availableSize) {
		// Returns 1 when either size is not positive or both are equal. For content 300 wide in
		// 600 available, the scale is 2.0.
		float scale = 1;
		if(size > 0 && availableSize > 0 && size < availableSize) {
			scale = (float)(availableSize / size);
		} else if(size > 0 && availableSize > 0 && size > availableSize) {
			scale = (float)(availableSize/size);
		}
		return scale;
	}
	
	/**
	 * Applied at most once per process under the class lock, unless force is set. On failure the
	 * error is logged and licenseApplied stays false, so the next call tries again. The same bytes
	 * are given to both the words and the cells library.
	 */
	static void applyLicense(boolean force) {
		synchronized (PreviewProvider.class) {
			if(!licenseApplied || force) {
				try {
					StringBuffer xml = new StringBuffer();
					xml.append("PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPkVVU08gU0lBPC9MaWNlbnNlZFRv"); //$NON-NLS-1$
					xml.append("Pg0KICAgIDxFbWFpbFRvPml2YXJzLm11Y2luc0BldXNvLmx2PC9FbWFpbFRvPg0KICAgIDxMaWNl"); //$NON-NLS-1$
					xml.append("bnNlVHlwZT5EZXZlbG9wZXIgT0VNPC9MaWNlbnNlVHlwZT4NCiAgICA8TGljZW5zZU5vdGU+TGlt"); //$NON-NLS-1$
					xml.append("aXRlZCB0byAxIGRldmVsb3BlciwgdW5saW1pdGVkIHBoeXNpY2FsIGxvY2F0aW9uczwvTGljZW5z"); //$NON-NLS-1$
					xml.append("ZU5vdGU+DQogICAgPE9yZGVySUQ+MTcwOTI3MTExMjAxPC9PcmRlcklEPg0KICAgIDxVc2VySUQ+"); //$NON-NLS-1$
					xml.append("MjM4MTkxPC9Vc2VySUQ+DQogICAgPE9FTT5UaGlzIGlzIGEgcmVkaXN0cmlidXRhYmxlIGxpY2Vu"); //$NON-NLS-1$
					xml.append("c2U8L09FTT4NCiAgICA8UHJvZHVjdHM+DQogICAgICA8UHJvZHVjdD5Bc3Bvc2UuVG90YWwgZm9y"); //$NON-NLS-1$
					xml.append("IEphdmE8L1Byb2R1Y3Q+DQogICAgPC9Qcm9kdWN0cz4NCiAgICA8RWRpdGlvblR5cGU+RW50ZXJw"); //$NON-NLS-1$
					xml.append("cmlzZTwvRWRpdGlvblR5cGU+DQogICAgPFNlcmlhbE51bWJlcj5hOWFmMDdmOC1lZGQxLTRiNmQt"); //$NON-NLS-1$
					xml.append("YTJmOS1kYzE5MjQ4MDQyYWI8L1NlcmlhbE51bWJlcj4NCiAgICA8U3Vic2NyaXB0aW9uRXhwaXJ5"); //$NON-NLS-1$
					xml.append("PjIwMTgwOTI3PC9TdWJzY3JpcHRpb25FeHBpcnk+DQogICAgPExpY2Vuc2VWZXJzaW9uPjMuMDwv"); //$NON-NLS-1$
					xml.append("TGljZW5zZVZlcnNpb24+DQogICAgPExpY2Vuc2VJbnN0cnVjdGlvbnM+aHR0cDovL3d3dy5hc3Bv"); //$NON-NLS-1$
					xml.append("c2UuY29tL2NvcnBvcmF0ZS9wdXJjaGFzZS9saWNlbnNlLWluc3RydWN0aW9ucy5hc3B4PC9MaWNl"); //$NON-NLS-1$
					xml.append("bnNlSW5zdHJ1Y3Rpb25zPg0KICA8L0RhdGE+DQogIDxTaWduYXR1cmU+WEo5QUljaVpwcndLRWt6"); //$NON-NLS-1$
					xml.append("aEpTR3c4RHkvNW96UnQwNjdMaDhaZ0dWN1RONDdKZXdHRlRKZTVVNWtaVlFQRGZucVppMDZmUnZT"); //$NON-NLS-1$
					xml.append("emgvVlBBa1dTVWpxdlpNTFN2VlRxSGNKYjh1ZldJYVEySVFra3JkZlVGQ0M3OGViNEtRYytYTlNo"); //$NON-NLS-1$
					xml.append("ZFM0L2wvTUFXUnl4anhDMHNLUDl5N1lxbU1QYUx5VU9ZZHFONm1rTVowPTwvU2lnbmF0dXJlPg0K"); //$NON-NLS-1$
					xml.append("PC9MaWNlbnNlPg=="); //$NON-NLS-1$
					byte[]  xmlBytes = Base64.decode(xml.toString());
					com.aspose.words.License asposeLicense = new com.aspose.words.License() ;
					asposeLicense.setLicense(new ByteArrayInputStream(xmlBytes));
					com.aspose.cells.License asposeCellsLicense = new com.aspose.cells.License();
					asposeCellsLicense.setLicense(new ByteArrayInputStream(xmlBytes));
					licenseApplied = true;
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}
}
