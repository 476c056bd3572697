package lv.synerix.signanywhere.flow;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler for the mobile eID schemes.
 */
public class MobileEidStreamHandler extends URLStreamHandler {

  @Override
  protected URLConnection openConnection(URL url) {
    // Each call returns a new connection; nothing happens until connect.
    return new MobileEidConnection(url);
  }
}
