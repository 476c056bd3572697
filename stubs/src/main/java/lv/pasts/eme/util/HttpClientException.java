/*
 * Stand-in for the PKI library's HTTP error, written for this project from its callers:
 * an HTTP status of 400 or more (or a transport failure, code -1) with the response body and type.
 */
package lv.pasts.eme.util;

public class HttpClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int responseCode;
    private final String contentType;
    private final String error;

    public HttpClientException(String message, int responseCode, String contentType, String error, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
        this.contentType = contentType;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getContentType() {
        return contentType;
    }

    /** The response body as text, or the failure message when there was no response. */
    public String getError() {
        return error;
    }
}
