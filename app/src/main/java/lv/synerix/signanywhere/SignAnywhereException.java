package lv.synerix.signanywhere;

/**
 * Application specific exception carrying an error code.
 */
public class SignAnywhereException extends Exception {

	public SignAnywhereException(String message, int error) {
		super(message);
		this.errorCode = error;
	}

	public SignAnywhereException(String message, Throwable cause, int error) {
		super(message, cause);
		this.errorCode = error;
	}

	/**
	 * Returns the error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Wraps a nested exception with an application specific one.
	 */
	public static SignAnywhereException wrap(final Throwable t, int error) {
		// An existing SignAnywhereException is returned unchanged and keeps its own code; the
		// given code applies only to a new wrapper. t must not be null.
		if (t instanceof SignAnywhereException) {
			return (SignAnywhereException) t;
		}
		return new SignAnywhereException(t.getMessage(), t, error);
	}

	// error codes
	public static final int ERROR_GENERAL = 1;
	public static final int ERROR_CONFIG = 11;
	public static final int ERROR_SIGNING = 21;
	public static final int ERROR_IO = 22;

	private final int errorCode;

}
