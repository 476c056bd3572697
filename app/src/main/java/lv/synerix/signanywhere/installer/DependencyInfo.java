/*
 * Holds the expected version of each named dependency for the running platform, read from the
 * dependencies.xml classpath resource. load() parses that resource and keeps only the dependency
 * elements whose platform attribute matches the current OS and architecture. It stores each kept
 * element's name and version in a map, and getVersion() answers from that map. The dependency
 * panel compares installed versions against these values.
 */
package lv.synerix.signanywhere.installer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DependencyInfo {

	/** logger */
    private static final Logger log = LogManager.getLogger(DependencyInfo.class);

    /** eid key name */
	public static final String EID_KEY = "eid";

    /** oberthur key name */
    public static final String OBERTHUR_KEY = "oberthur";

    /** plugin key name */
    public static final String PLUGIN_KEY = "plugin";

    /**
     * Maps a dependency name to its version. If a name repeats in the resource, the last version
     * read wins, because each put replaces the earlier value.
     */
    private Map<String, String> versions;
	
	public DependencyInfo() {
		versions = new HashMap<String, String>();
	}

	/**
	 * @return the version for name
	 */
	public String getVersion(String name) {
		// Returns null for a name that had no entry for this platform.
		return versions.get(name);
	}

	/**
	 * @param key the dependency name
	 * @param value the version to put
	 */
	public void putVersion(String key, String value) {
		versions.put(key, value);
	}

	public static DependencyInfo load() {
		try (InputStream is = DependencyInfo.class.getResourceAsStream("/dependencies.xml")) {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// External entity resolution and entity expansion are switched off on the factory
			// before the builder is created from it.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);

			DependencyInfo deps = new DependencyInfo();
			// Picks the platform token. Windows gives win64 or win32, macOS gives macosx, and
			// anything else is treated as Linux, giving linux64 or linux. On a 64-bit Linux host,
			// only elements with platform linux64 match.
			String platf = SystemUtils.isWindows ? 
					(SystemUtils.isWindows64 ? "win64" : "win32") :
						(SystemUtils.isMac ? "macosx" :
							(SystemUtils.isLinux64 ? "linux64" : "linux"));
			Element dep;
			NodeList list = dom.getElementsByTagName("dependency");
			for (int i = 0; i < list.getLength(); i++) {
				dep = (Element) list.item(i);
				if (platf.equals(dep.getAttribute("platform"))) {
					String name = dep.getAttribute("name");
					String version = dep.getAttribute("version");
					log.debug("loadDependencyInfo: " + name + "=" + version);
					deps.putVersion(name, version);
				}
			}
			return deps;
		} catch (Exception x) {
			log.error(x.getMessage(), x);
			// Any failure is logged and rethrown unchecked with only the original message, so
			// callers see a RuntimeException. This includes a missing resource, where the null
			// stream makes parsing fail, and malformed XML.
			throw new RuntimeException(x.getMessage());
		}
	}

}
