package lv.synerix.signanywhere.flow;

import java.security.KeyStoreException;

/**
 * Exceptions thrown by Tx API calls.
 */
@SuppressWarnings("serial")
public class TxApiException extends KeyStoreException {

  /**
   * Create exception with cause.
   * @param cause cause
   */
  public TxApiException(Throwable cause) {
    // As a KeyStoreException, it can pass through methods declared to throw KeyStoreException.
    super(cause);
  }
}
