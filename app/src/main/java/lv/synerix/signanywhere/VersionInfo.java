/*
 * Loads release notes for the running product version from a bundled XML resource, chosen by UI
 * language and version. load finds the resource and, if asked, parses its item elements into
 * VersionItem objects; it returns null when the resource is missing or cannot be read. getDigest
 * fingerprints the English and Latvian resources together, and VersionInfoDialog compares that
 * value with the digest stored when the user opted out.
 */
package lv.synerix.signanywhere;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lv.synerix.signanywhere.util.FileUtils;

public class VersionInfo {
	private static final Logger LOG = LogManager.getLogger(VersionInfo.class);

	public static final String TITLE_TAG = "title";
	public static final String TEXT_TAG = "text";
	public static final String LINK_TAG = "link";

	private final String version;
	private final List<VersionItem> items = new ArrayList<>();
	private String digest;

	private VersionInfo(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public List<VersionItem> getItems() {
		return items;
	}

	public static VersionInfo load(boolean load) {
		String languageTag = LocalizedStrings.getLocale().getLanguage();
		return loadFromResource(languageTag, SignAnywhere.getProductVersion(), load);
	}

	public synchronized String getDigest() {
		// The digest is computed once and cached; on failure it stays null, and the next call
		// tries again. It does not depend on the current language.
		if (digest == null) {
			try {
				String enResourceName = resourcePath(LocalizedStrings.LOCALE_EN.getLanguage(), version);
				String lvResourceName = resourcePath(LocalizedStrings.LOCALE_LV.getLanguage(), version);
				digest = FileUtils.resourcesMd5(new String[] { enResourceName, lvResourceName });
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return digest;
	}

	private static VersionInfo loadFromResource(String languageTag, String version, boolean load) {
		InputStream resourceInput = null;
		try {
			resourceInput = VersionInfo.class.getResourceAsStream(resourcePath(languageTag, version));
			if (resourceInput != null) {
				VersionInfo result = new VersionInfo(version);
				// With load false, only the resource's existence is checked, and the result has no
				// items.
				if (load) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(resourceInput);
					// getElementsByTagName finds item elements at any depth in document order; a
					// missing attribute reads as an empty string.
					NodeList items = document.getElementsByTagName("item");
					for (int i = 0; i < items.getLength(); i++) {
						Element itemNode = (Element) items.item(i);
						VersionItem item = new VersionItem();
						item.type = itemNode.getAttribute("type");
						item.text = itemNode.getAttribute("text");
						item.data = itemNode.getAttribute("data");
						result.getItems().add(item);
					}
				}
				return result;
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		} finally {
			FileUtils.closeQuietly((Closeable) resourceInput);
		}
		return null;
	}

	private static String resourcePath(String languageTag, String version) {
		// For example, language "en" yields "/version-info/version_en-" followed by the version
		// and ".xml".
		return "/version-info/version_" + languageTag + "-" + version + ".xml";
	}
}
