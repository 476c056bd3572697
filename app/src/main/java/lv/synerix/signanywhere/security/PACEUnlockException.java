/*
 * Checked exception for a failed PACE unlock that keeps the message and cause and adds a retryable
 * flag, fixed at construction.
 */
package lv.synerix.signanywhere.security;

/**
 * Exception for a PACE unlock failure.
 */
public class PACEUnlockException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private final boolean retryable;

	public PACEUnlockException(String message, Throwable cause, boolean retryable)
	{
		super(message, cause);
		this.retryable = retryable;
	}
	
	public boolean isRetryable()
	{
		return retryable;
	}
	
	
}
