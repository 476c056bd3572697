/*
 * Installs JVM-wide proxy handling from user preferences: applyProxySettings builds a
 * ProxySelector and an Authenticator and sets both as the JVM defaults. createProxySelector
 * records the mode it used in proxyMode, which lets a later call skip the work while system mode
 * stays selected. Both selector methods are synchronized on the class, and each method reads the
 * proxy type from preferences separately.
 */
package lv.synerix.signanywhere;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.ProxySearch.Strategy;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;

import java.net.Authenticator;
import java.net.ProxySelector;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxySettings {

    final static Logger logger = LogManager.getLogger(ProxySettings.class);
    /**
     * -1 matches no mode, so the first call never returns early.
     */
    private static volatile int proxyMode = -1;

    /**
     * Apply proxy settings to the JVM.
     * Proxy types: 1 = manual, 2 = auto (PAC script), 3 = system.
     */
    static synchronized void applyProxySettings() {

        logger.debug("setupProxy...");
        try {
            final int newMode = AppPreferences.getProxyType();
            // Only an unchanged system mode is skipped. Manual and auto selectors are rebuilt on
            // every call, so edited server, port or URL values take effect.
            if (proxyMode == newMode && newMode == 3) {
                return;
            }

            com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyLogBackEnd());

            ProxySelector selector = createProxySelector();
            // A null selector, returned when no mode matches or after a failure, removes the
            // default selector.
            ProxySelector.setDefault(selector);

            Authenticator auth = createProxyAuthenticator();
            // A null authenticator clears the default, so credentials from an earlier manual setup
            // are no longer offered.
            Authenticator.setDefault(auth);
        }
        catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        finally {
            logger.debug("setupProxy completed");
        }
    }

    private static synchronized ProxySelector createProxySelector() {
        try {
            // Stored before the branches run, so the mode is remembered even when building its
            // selector fails, and the next applyProxySettings call compares against it.
            proxyMode = AppPreferences.getProxyType();

            if (proxyMode == 1) {

                String server = AppPreferences.getProxyManualServer();
                int port = AppPreferences.getProxyManualPort();
                logger.debug("getProxySelector: manual: " + server + ":" + port);
                return new FixedProxySelector(server, port);
            }
            else if (proxyMode == 2) {

                String url = AppPreferences.getProxyAutoUrl();
                logger.debug("getProxySelector: auto: " + url);
                UrlPacScriptSource pacScriptSource = new UrlPacScriptSource(url);

                PacProxySelector pacProxySelector = new PacProxySelector(pacScriptSource);
                return pacProxySelector;
            }
            else if (proxyMode == 3) {
                logger.debug("getProxySelector: system");

                ProxySearch proxySearch = new ProxySearch();
                // Strategies are tried in the order they are added, and the first one that yields
                // a selector is used.
                if (SystemUtils.isWindows) {
                    proxySearch.addStrategy(Strategy.IE);
                    proxySearch.addStrategy(Strategy.FIREFOX);
                    proxySearch.addStrategy(Strategy.JAVA);
                }
                else if (SystemUtils.isLinux) {
                    proxySearch.addStrategy(Strategy.GNOME);
                    proxySearch.addStrategy(Strategy.KDE);
                    proxySearch.addStrategy(Strategy.FIREFOX);
                }
                else {
                    proxySearch.addStrategy(Strategy.OS_DEFAULT);
                }

                ProxySelector systemProxySelector = proxySearch.getProxySelector();
                // Each switch into system mode builds a fresh cache, because repeated system-mode
                // calls return before reaching this point.
                return new CachingProxySelector(systemProxySelector);
            }
        }
        catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // Reached for any other mode value or after an exception.
        logger.debug("getProxySelector: none");
        return null;
    }

    private static Authenticator createProxyAuthenticator() {
        // Credentials are returned only for manual mode with authentication turned on; every other
        // case returns null.
        if (AppPreferences.getProxyType() == 1
            && AppPreferences.isProxyManualAuth()) {

            String username = AppPreferences.getProxyManualUsername();
            String password = AppPreferences.getProxyManualPassword();
            logger.debug("getProxyAuthenticator: username: " + username);
            return new ProxyAuthenticator(username, password);
        }
        else {
            return null;
        }
    }
}
