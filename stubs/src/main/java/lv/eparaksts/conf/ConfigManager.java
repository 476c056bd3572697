/*
 * Stand-in for the signing library's configuration manager, written for this project from its callers:
 * settings from the properties file named by system property "eparaksts.properties.url", overlaid by setProperty.
 */
package lv.eparaksts.conf;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigManager {

    private static final Logger log = LogManager.getLogger(ConfigManager.class);

    /** System property holding the URL of the optional properties file. */
    public static final String PROPERTIES_URL = "eparaksts.properties.url";

    /** Setting for the most data object references one XML signature may hold. */
    public static final String XML_SECURITY_MAX_REFERENCES = "xml.security.max.references";

    /** Same limit as the secure validation of Apache Santuario. */
    private static final int DEFAULT_XML_SECURITY_MAX_REFERENCES = 30;

    private static Properties properties;

    private ConfigManager() {
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            properties = new Properties();
            String url = System.getProperty(PROPERTIES_URL);
            if (url != null && !url.isEmpty()) {
                try (InputStream in = new URL(url).openStream()) {
                    properties.load(in);
                    log.debug("loaded settings from " + url);
                } catch (Exception e) {
                    log.warn("cannot load settings from " + url + ": " + e.getMessage());
                }
            }
        }
        return properties;
    }

    public static synchronized String getProperty(String key, String def) {
        return properties().getProperty(key, def);
    }

    public static synchronized void setProperty(String key, String value) {
        if (value == null) {
            properties().remove(key);
        } else {
            properties().setProperty(key, value);
        }
    }

    public static int getXmlSecurityMaxReferences() {
        String value = getProperty(XML_SECURITY_MAX_REFERENCES, null);
        if (value != null) {
            try {
                int max = Integer.parseInt(value.trim());
                if (max > 0) {
                    return max;
                }
            } catch (NumberFormatException e) {
                log.warn("bad " + XML_SECURITY_MAX_REFERENCES + ": " + value);
            }
        }
        return DEFAULT_XML_SECURITY_MAX_REFERENCES;
    }
}
