/*
 * Checked exception for document operations, with an optional error code. The code stays -1 unless
 * the code-taking constructor is used.
 */
package lv.synerix.signable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignableDocException extends Exception {

	private static final Logger logger = LogManager.getLogger( SignableDocException.class );

	public static final int ERROR_GENERIC = 1;

	private int errorCode = -1;

	protected SignableDocException( final String message ) {
		super( message );
	}

	protected SignableDocException( final String message, final Throwable cause ) {
		super( message, cause );
	}

	protected SignableDocException( final String message, final int errorCode ) {
		super( message );
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Logs first, then returns an existing SignableDocException unchanged. Any other throwable
	 * becomes the cause of a new one with the same message.
	 */
	protected static SignableDocException wrap( final Throwable e ) {
		logger.error( e.getMessage(), e );
		if ( e instanceof SignableDocException c ) {
			return c;
		}
		return new SignableDocException( e.getMessage(), e );
	}

}
