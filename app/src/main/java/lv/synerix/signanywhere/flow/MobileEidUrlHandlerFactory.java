/*
 * Decides which URL protocols get the mobile eID stream handler: only mobile-eid and
 * mobile-eid-dev do, and their connections merely log the URL. Any other protocol gets null, so
 * the JVM falls back to its usual handler lookup.
 */
package lv.synerix.signanywhere.flow;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * URL stream handler factory for the mobile eID schemes.
 */
public class MobileEidUrlHandlerFactory implements URLStreamHandlerFactory {

  static final Logger LOG = LogManager.getLogger(MobileEidUrlHandlerFactory.class);

  public static String SCHEME = "mobile-eid";
  public static String DEV_SCHEME = "mobile-eid-dev";

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (SCHEME.equals(protocol)
        || DEV_SCHEME.equals(protocol)) {
      return new MobileEidStreamHandler();
    }
    return null;
  }
}
