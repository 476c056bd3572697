/*
 * Sends JSON POST requests to the service address read from AppPreferences when the client is
 * created. Each public method builds a JsonObject, and post appends a path to that address, sends
 * the body as UTF-8 with the application/json type through HttpClient using the socket factory
 * given to setSslSocketFactory, and parses the reply. HTTP failures become RuntimeExceptions
 * carrying the server's JSON message when there is one, and other checked exceptions pass through
 * undeclared.
 */
package lv.synerix.signanywhere.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLSocketFactory;

import lv.eparaksts.util.Stream;
import lv.synerix.signanywhere.AppPreferences;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.HttpClientException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides simple access to the XRA service.
 */
public class XraServiceClient {

	private static final Logger LOG = LogManager.getLogger(XraServiceClient.class);

	private String serviceUrl;
	/**
	 * Stays null unless setSslSocketFactory is called before a request; it is passed to HttpClient
	 * as is.
	 */
	private SSLSocketFactory sslSocketFactory;

	public XraServiceClient() {
		serviceUrl = AppPreferences.getXraServiceUrl();
		LOG.debug("xraServiceURL: " + serviceUrl);
	}

	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void checkAlive() {
		// The reply is discarded; only a thrown exception signals failure.
		post("/alive", new JsonObject());
	}

	public String requestSmsCode(String phoneNumber) {
		JsonObject request = new JsonObject();
		request.addProperty("phone", phoneNumber);
		JsonObject serviceResponse = post("/smsotp", request);
		// An empty reply parses to null, so it is reported the same way as a reply without a code.
		if((serviceResponse == null) || (serviceResponse.get("code") == null)) {
			throw new RuntimeException("Code unavailable!");
		}
		return serviceResponse.get("code").getAsString();
	}

	public String requestEmailCode(String emailAddress) {
		JsonObject request = new JsonObject();
		request.addProperty("email", emailAddress);
		JsonObject serviceResponse = post("/emailotp", request);
		if((serviceResponse == null) || (serviceResponse.get("code") == null)) {
			throw new RuntimeException("Code unavailable!");
		}
		return serviceResponse.get("code").getAsString();
	}

	public String[] renewCertificates(String authCSR, String authCert, String signCSR, String signCert,
		String phoneNumber, String phoneCountryCode, boolean phoneVerified, String email, boolean emailVerified) {
		JsonObject request = new JsonObject();
		request.addProperty("authcsr", authCSR);
		request.addProperty("authcer", authCert);
		request.addProperty("signcsr", signCSR);
		request.addProperty("signcer", signCert);
		request.addProperty("phone", phoneNumber);
		request.addProperty("phoneCountryCode", phoneCountryCode);
		// Flags are sent as the strings true or false, not as JSON booleans.
		request.addProperty("phoneVerified", String.valueOf(phoneVerified));
		request.addProperty("email", email);
		request.addProperty("emailVerified", String.valueOf(emailVerified));
		JsonObject serviceResponse = post("/renew5g", request);
		if((serviceResponse == null)
			|| (serviceResponse.get("authcer") == null)
			|| (serviceResponse.get("signcer") == null)) {
			throw new RuntimeException("Certificates unavailable!");
		}
		// Index 0 holds the authcer value and index 1 the signcer value.
		return new String[] {
			serviceResponse.get("authcer").getAsString(),
			serviceResponse.get("signcer").getAsString()};
	}

	/**
	 * The inner catch turns HttpClientException into a RuntimeException; the outer catch also sees
	 * that one, plus any UnsupportedEncodingException or runtime error, and rethrows each
	 * unchanged.
	 */
	private JsonObject post(String query, JsonObject requestData) {
		try {
			try {
				LOG.debug("post: " + query);
				byte[] responseData = Stream.readStream(new HttpClient(serviceUrl + query)
					.sendRequest(new ByteArrayInputStream(requestData.toString().getBytes("UTF-8")), JSON_CONTENT, sslSocketFactory));
				LOG.debug("post: response: " + responseData.length);
				return parseResponse(responseData);
			} catch(HttpClientException hce) {
				LOG.error(hce.getMessage(), hce);
				throw new RuntimeException(errorMessage(hce), hce);
			}
		} catch(Throwable t) {
			// rethrow checked exceptions without declaring them
			throw sneakyThrow(t);
		}
	}

	private String errorMessage(HttpClientException hce) {
		try {
			// equalsIgnoreCase needs an exact match, so a type such as application/json;
			// charset=utf-8 or a null type falls back to the exception's own message; a parse
			// failure is logged and falls back as well.
			if(JSON_CONTENT.equalsIgnoreCase(hce.getContentType())) {
				JsonObject errorData = parseJson(hce.getError());
				if((errorData != null) && (errorData.get("message") != null)) {
					return errorData.get("message").getAsString();
				}
			}
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return hce.getMessage();
	}

	private JsonObject parseResponse(byte[] data) throws UnsupportedEncodingException {
		// An empty body yields null, which callers treat as missing data.
		if((data == null) || data.length == 0) {
			return null;
		}
		return parseJson(new String(data, "UTF-8"));
	}

	private JsonObject parseJson(String source) {
		if((source == null) || source.length() == 0) {
			return null;
		}
		JsonStreamParser parser = new JsonStreamParser(source);
		// Only the first JSON value is read; a top-level array or primitive fails the cast with
		// ClassCastException.
		return (JsonObject)parser.next();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final String JSON_CONTENT = "application/json";
}
