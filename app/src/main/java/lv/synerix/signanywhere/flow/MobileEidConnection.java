package lv.synerix.signanywhere.flow;

import java.net.URL;
import java.net.URLConnection;

/**
 * URL connection for the mobile eID schemes; connecting only logs the URL.
 */
public class MobileEidConnection extends URLConnection {

  /**
   * Create instance with URL.
   *
   * @param url URL
   */
  protected MobileEidConnection(URL url) {
    super(url);
  }

  @Override
  public void connect() {
    // No stream is opened, and getInputStream keeps the URLConnection default, which throws
    // UnknownServiceException.
    MobileEidUrlHandlerFactory.LOG.info("URL: " + this.url);
  }
}
