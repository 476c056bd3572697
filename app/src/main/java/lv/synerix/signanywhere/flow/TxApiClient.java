/*
 * Builds OAuth authorize and logout URLs for the TrustedX auth server, swaps an authorization code
 * for a bearer token, and calls the TrustedX resources API over TLS 1.2 to read the user and sign
 * identities and to create signatures. Every resource call goes through queryTx and sendTxRequest,
 * which use the SSLContext that getSslContext builds once per instance. Server signing is one
 * batch POST. Device signing posts a request and then pollSignatureResult polls its result every
 * two seconds, with deleteSignature removing the server-side process after the result is read, on
 * cancel, and on failure. Static helpers pick a sign identity by type and labels, map a key
 * algorithm name to a TrustedX signature algorithm name, and match browser URLs against
 * auth-server page patterns.
 */
package lv.synerix.signanywhere.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;
import lv.eparaksts.util.SSLContextFactory;
import lv.eparaksts.util.Stream;
import lv.synerix.signable.SignableDocDigest;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SmartCardCallback;
import lv.synerix.signanywhere.util.HttpUtils;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.HttpClientException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trustedx Api Client.
 */
public class TxApiClient {
    private static final Logger logger = LogManager.getLogger(TxApiClient.class);

    /**
     * Timeouts in milliseconds: 30 s for token, user, identity and delete calls, and 120 s for
     * signing calls.
     */
    private static final int SHORT_TIMEOUT = 30000;
    private static final int LONG_TIMEOUT = 120000;

    public static final String CLIENT_ID = "eparakstitajs3";

    /**
     * These are Java regexes tested with String.matches, which must match the whole URL, so the
     * trailing .* is what allows query strings and fragments.
     */
    public static final String MOBILE_ID_IDENTIFICATION_PATTERN = "https://.*/trustedx-authserver/.*/mobileIdIdentification.xhtml.*";
    public static final String MOBILE_ID_WAIT_PATTERN = "https://.*/trustedx-authserver/.*/mobileIdWaitForAuthn.xhtml.*";
    public static final String MOBILE_ID_IDENTIFICATION_PAGE_PATTERN = "https://.*/trustedx-authserver/.*/mobileIdIdentification.xhtml.*";
    public static final String MOBILE_ID_IN_PROGRESS_PATTERN = "https://.*/trustedx-authserver/.*/mobileIdAuthnInProgress.xhtml.*";
    public static final String USER_CONSENT_PATTERN = "https://.*/trustedx-authserver/.*/userConsent.xhtml.*";
    public static final String SIGNATURE_CONSENT_PATTERN = "https://.*/trustedx-authserver/.*/signatureConsent.xhtml.*";
    public static final String AUTHORIZATION_PATTERN = "https://.*/trustedx-authserver/.*/authorization.*";
    public static final String ERROR_PAGE_PATTERN = "https://.*/trustedx-authserver/.*/error.xhtml.*";
    public static final String EPARAKSTS_SITE_PATTERN = "https://www.eparaksts.lv/.*";

    public static final String LOCALE_LV = "lv";
    public static final String LOCALE_EN = "en";

    /**
     * These are scope values for the authorize request: profile alone for login, and profile
     * combined with use:server or use:device for the two signing paths.
     */
    public static final String PROFILE_ACR_VALUE = "urn:safelayer:eidas:sign:identity:profile";
    public static final String USE_SERVER_ACR_VALUE = "urn:safelayer:eidas:sign:identity:use:server";
    public static final String USE_DEVICE_ACR_VALUE = "urn:safelayer:eidas:sign:identity:use:device";

    public static final String FLOW_MOBILEID = "urn:eparaksts:authentication:flow:mobileid";
    public static final String FLOW_SC_PLUGIN = "urn:eparaksts:authentication:flow:sc_plugin";
    public static final String FLOW_MOBILE_EID = "urn:eparaksts:authentication:flow:mobile-eid";
    public static final String ACR_HIGH_LEVEL = "urn:safelayer:tws:policies:authentication:level:high";

    public static final String ERROR_ACCESS_DENIED = "access_denied";

    public static final String GRANT_AUTHORIZATION_CODE = "authorization_code";
    public static final String GRANT_CLIENT_CREDENTIALS = "client_credentials";

    /**
     * Built lazily by getSslContext and then reused for every request made by this instance.
     */
    private SSLContext sslContext;

    public SSLContext getSslContext() {
        // The lock is on the class while the field belongs to the instance, so each instance still
        // builds its own context once, and concurrent first calls are serialized.
        synchronized (TxApiClient.class) {
            if (sslContext == null) {
                try {
                    TrustStore trustStore = TrustStore.getInstance(false);
                    trustStore.addJreCaCerts();
                    // The trust store holds the JRE CA certificates. The two nulls supply no
                    // client key material, so the TLS 1.2 connection authenticates only the
                    // server.
                    sslContext = SSLContextFactory.createSSLContext(
                            trustStore.getKeyStore(), null, null, "TLSv1.2");
                } catch (Exception e) {
                    // The failure is logged and rethrown unchanged, and sslContext stays null, so
                    // the next call tries again.
                    logger.error(e.getMessage(), e);
                    throw e;
                }
            }
            return sslContext;
        }
    }

    public static String getHost() {
        // The host is read from preferences on every call, so a changed preference affects the
        // next URL built.
        return AppPreferences.getTxHost();
    }

    public static String getOAuthUrl() {
            return "https://" + getHost() + "/trustedx-authserver/oauth/eparaksts-as";
    }

    public static String getIdpUrl() {
        return "https://" + getHost() +  "/trustedx-authserver/eparaksts-idp";
    }

    public static String getResourcesUrl() {
            return "https://" + getHost() + "/trustedx-resources";
    }

    public static String buildCodeUrl(
        String state, 
        String redirectUri, 
        String uiLocales, 
        String loginHint, 
        boolean prompt,
        String acrValues) {

            // Login only: the scope is the profile value, and the null sign identity keeps all
            // digest parameters out of the URL.
            return buildAuthorizeUrl(state, redirectUri, uiLocales, loginHint, prompt, PROFILE_ACR_VALUE, acrValues, 
                null, null, null);
    }

    public static String buildServerAuthorizeUrl(
        String state, 
        String redirectUri,
        String uiLocales,
        String loginHint, 
        String signIdentityId, 
        String digestsSummary,
        String digestsSummaryAlgorithm,
        String acrValues) {

            // Server signing: prompt is never forced, and the scope is "use:server profile"
            // separated by a space, which URLEncoder turns into '+'.
            return buildAuthorizeUrl(state, redirectUri, uiLocales, loginHint, false,
                    USE_SERVER_ACR_VALUE + " " + PROFILE_ACR_VALUE, acrValues, signIdentityId,
                    digestsSummary, digestsSummaryAlgorithm);
    }

    public static String buildDeviceAuthorizeUrl(
        String state, 
        String redirectUri,
        String uiLocales,
        String loginHint, 
        String signIdentityId, 
        String digestsSummary,
        String digestsSummaryAlgorithm,
        String acrValues) {

            // Device signing works like the server variant, but the scope order is profile first
            // and then use:device.
            return buildAuthorizeUrl(state, redirectUri, uiLocales, loginHint, false,
                    PROFILE_ACR_VALUE + " " + USE_DEVICE_ACR_VALUE, acrValues, signIdentityId,
                    digestsSummary, digestsSummaryAlgorithm);
    }

    public static String buildLogoutUrl(String redirectUri) {
        return getIdpUrl() + "/logout"
                + "?redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
    }

    protected static String buildAuthorizeUrl(
        String state,
        String redirectUri,
        String uiLocales,
        String loginHint,
        boolean prompt,
        String scope,
        String acrValues,
        String signIdentityId,
        String digestsSummary,
        String digestsSummaryAlgorithm) {

        // Each value is form-encoded with URLEncoder, for example ':' becomes %3A and a space
        // becomes '+'. Because URLEncoder.encode throws NullPointerException on null, state,
        // redirectUri and scope must be non-null.
        String url = TxApiClient.getOAuthUrl() + "?"
                + "client_id=" + TxApiClient.CLIENT_ID
                + "&response_type=code"
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);

        if (uiLocales != null) {
            url += "&ui_locales=" + URLEncoder.encode(uiLocales, StandardCharsets.UTF_8);
        }
        if (loginHint != null) {
            url += "&login_hint=" + URLEncoder.encode(loginHint, StandardCharsets.UTF_8);
        }
        if (prompt) {
            url += "&prompt=login";
        }
        // An empty acrValues string is left out in the same way as null.
        if (acrValues != null && acrValues.length() != 0) {
            url += "&acr_values=" + URLEncoder.encode(acrValues, StandardCharsets.UTF_8);
        }
        // The digest parameters are added only together with a sign identity id, and then
        // digestsSummary and digestsSummaryAlgorithm must also be non-null or encoding fails.
        if (signIdentityId != null) {
            url += "&sign_identity_id=" + URLEncoder.encode(signIdentityId, StandardCharsets.UTF_8);
            url += "&digests_summary=" + URLEncoder.encode(digestsSummary, StandardCharsets.UTF_8);
            url += "&digests_summary_algorithm=" + URLEncoder.encode(digestsSummaryAlgorithm, StandardCharsets.UTF_8);

        }

        // Logs the complete URL, including state and login hint, at debug level.
        logger.debug("getCodeUrl: " + url);
        return url;
    }

    public String getAccessToken(String code, String redirectUri) {

        // Only the authorization-code grant is used here, so the scope argument is null.
        return requestToken(GRANT_AUTHORIZATION_CODE, code, redirectUri, null);
    }

    private String requestToken(String grantType, String code, String redirectUri, String scope) {

        try {
            // Uses HTTP Basic auth with the client id as user name and an empty password.
            Map<String, String> headers = HttpUtils.basicAuthHeader(HttpUtils.basicAuthToken(TxApiClient.CLIENT_ID, ""));

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("grant_type", grantType);
            // An authorization-code grant sends code and redirect_uri, and any other grant type
            // sends only scope.
            if (GRANT_AUTHORIZATION_CODE.equals(grantType)) {
                parameters.put("code", code);
                parameters.put("redirect_uri", redirectUri);
            } else {
                parameters.put("scope", scope);
            }

            String accessTokenUrl = TxApiClient.getOAuthUrl() + "/token?";

            logger.debug("getAccessToken: requestUrl=" + accessTokenUrl
                    + ", parameters=" + parameters + ", properties=" + headers);

            HttpClient httpClient = new HttpClient(accessTokenUrl);
            httpClient.setTimeout(SHORT_TIMEOUT);

            byte[] result = HttpUtils.postForm(
                    httpClient, parameters, headers, getSslContext().getSocketFactory());

            String resultStr = new String(result, StandardCharsets.UTF_8);

            // Only the first JSON value is read. A non-object body, or a missing access_token or
            // token_type, throws inside the try block and ends in the generic failure message.
            JsonObject resultJsonObj = (JsonObject) new JsonStreamParser(resultStr).next();
            String accessToken = resultJsonObj.get("access_token").getAsString();
            String tokenType = resultJsonObj.get("token_type").getAsString();

            logger.debug("getAccessToken: tokenType=" + tokenType);

            return accessToken;

        } catch (HttpClientException e) {
            logger.error(e.getError(), e);
            // The error body is reduced to its "error" field, for example
            // {"error":"invalid_grant"} gives "Failed to get access token! invalid_grant".
            throw new RuntimeException("Failed to get access token! " + parseErrorMessage(e.getError()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("Failed to get access token!");
        }
    }

    /**
     * Generic Trustedx Api access method.
     */
    public String queryTx(String methodUrl,
                          String accessToken,
                          String httpMethod,
                          String postData,
                          int successCode,
                          int maxTimeoutMillis) {

        // The raw bytes are decoded as UTF-8, and the whole response body is logged at debug
        // level.
        byte[] result = sendTxRequest(methodUrl, accessToken, httpMethod, postData, successCode, maxTimeoutMillis);
        String str = new String(result, StandardCharsets.UTF_8);
        logger.debug("queryTx: response=" + str);
        return str;
    }

    /**
     * Generic Trustedx Api access method.
     */
    public byte[] sendTxRequest(String methodUrl,
                          String accessToken,
                          String httpMethod,
                          String postData,
                          int successCode,
                          int maxTimeoutMillisSec) {
        // A body and a JSON content type are sent only when postData is non-null, which makes GET
        // and DELETE calls bodiless.
        String contentType = postData != null ? "application/json" : null;
        InputStream bodyStream = postData != null ? new ByteArrayInputStream(postData.getBytes(StandardCharsets.UTF_8)) : null;

        try {
            HttpClient httpClient = new HttpClient(methodUrl);
            httpClient.setTimeout(maxTimeoutMillisSec);

            // Resource calls authenticate with the bearer token from getAccessToken.
            Map<String, String> headers = HttpUtils.bearerAuthHeader(accessToken);

            logger.debug("queryTx: requestUrl=" + methodUrl
                        + ", parameters=" + postData);

            InputStream inStream = httpClient.sendRequest(bodyStream, contentType,
                        getSslContext().getSocketFactory(), headers, httpMethod);

            return Stream.readStream(inStream);

        } catch (HttpClientException e) {
            logger.error(e.getError(), e);
            // The server's error text becomes the message of an unchecked exception, so callers of
            // queryTx receive RuntimeException rather than HttpClientException.
            throw new RuntimeException(e.getError(), e);
        }
    }

    public TxUserAccount getMe(String accessToken) {
        String httpMethod = "GET";
        String methodUrl = TxApiClient.getResourcesUrl() + "/openid/v1/users/me";
        String postData = null;
        int successCode = 200;

        // GET /openid/v1/users/me: Gson maps the JSON onto TxUserAccount, and the untouched JSON
        // is also kept as the account's session string.
        String resp = queryTx(methodUrl, accessToken, httpMethod, postData, successCode, SHORT_TIMEOUT);

        Gson gson = new GsonBuilder().create();
        TxUserAccount account = gson.fromJson(resp, TxUserAccount.class);

        logger.debug("apiGetMe: principal=" + account.getName());
        account.setSession(resp);
        return account;
    }

    public TxSignIdentity getSignIdentity(String accessToken, String signIdentityId) {

        String httpMethod = "GET";
        String methodUrl = TxApiClient.getResourcesUrl()
                + "/esigp/v1/sign_identities/"
                + signIdentityId;

        String postData = null;
        int successCode = 200;

        String resp = queryTx(methodUrl, accessToken, httpMethod, postData, successCode, SHORT_TIMEOUT);

        JsonStreamParser parser = new JsonStreamParser(resp);
        JsonObject respJsonObj =  ((JsonObject) parser.next());
        // The response wraps the identity, so only the "identity" member is serialized again and
        // mapped onto TxSignIdentity.
        String identityStr = respJsonObj.get("identity").toString();

        logger.debug("apiGetSignIdentity: identity=" + identityStr);

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(identityStr, TxSignIdentity.class);
    }

    /**
     * Signs the given digests in one batch request with the server-side sign identity.
     */
    public List<byte[]> signDigestsBatch(String accessToken,
                                         String signIdentityId,
                                         java.util.List<SignableDocDigest> digests) {
        {
            // Builds
            // {"sign_identity_id":id,"requests":[{"digest_value":base64,"signature_algorithm":alg},...]}
            // with one request per digest, in list order.
            String httpMethod = "POST";
            int successCode = 200;

            JsonObject postJsonObj = new JsonObject();
            postJsonObj.addProperty("sign_identity_id", signIdentityId);
            JsonArray requestsJsonArr = new JsonArray();
            postJsonObj.add("requests", requestsJsonArr);
            for (SignableDocDigest digestWrapper : digests) {
                JsonObject requestJsonObj = new JsonObject();
                requestJsonObj.addProperty("digest_value", Base64.encode(digestWrapper.getDigest()));
                // Each digest carries its own key algorithm name, for example "SHA256withRSA"
                // becomes "rsa-sha256".
                String sigAlgo = toSignatureAlgorithm(
                        digestWrapper.getKeyAlgorithm());
                requestJsonObj.addProperty("signature_algorithm", sigAlgo);
                requestsJsonArr.add(requestJsonObj);
            }
            String methodUrl = TxApiClient.getResourcesUrl()
                    + "/esigp/v1/signatures/server/raw/batch";

            String resp = queryTx(methodUrl, accessToken, httpMethod, postJsonObj.toString(),
                    successCode, LONG_TIMEOUT);

            JsonStreamParser parser = new JsonStreamParser(resp);
            JsonObject respJsonObj =  ((JsonObject) parser.next());

            // Each Base64 string in "signatures" is decoded, and the result list follows the order
            // of the response array.
            JsonArray signaturesJsonArr = respJsonObj.getAsJsonArray("signatures");

            List<byte[]> signatures = new ArrayList<>();
            for (int i = 0; i < signaturesJsonArr.size(); i++) {
                byte[] sig = Base64.decode(signaturesJsonArr.get(i).getAsString());
                signatures.add(sig);
            }
            return signatures;
        }
    }

    /**
     * Raw signing with the device: creates the signature request, polls its result
     * and returns the signature once the status is "finished".
     */
    public List<byte[]> signDeviceRaw(String accessToken, String signIdentityId, byte[] digest, SmartCardCallback scCallback, String challenge) {
        // Builds
        // {"notify":true,"input":{"data_info":{"html":...},"digest_value":b64,"digest_algorithm":"sha256"},"sign_identities":[{"id":...}]}.
        // The html is the PIN prompt made from the challenge and a localized text.
        String digestValue = Base64.encode(digest);
        JsonObject postJsonObj = new JsonObject();
        postJsonObj.addProperty("notify", true);
        JsonObject inputJsonObj = new JsonObject();
        postJsonObj.add("input", inputJsonObj);

        String html = SmartCardCallback.buildPinRequest(challenge, 
            LocalizedStrings.getString("TxApiClienteIDScan.0"));
        JsonObject dataJsonObj = new JsonObject();
        dataJsonObj.addProperty("html", html);
        inputJsonObj.add("data_info", dataJsonObj);

        inputJsonObj.addProperty("digest_value", digestValue);
        inputJsonObj.addProperty("digest_algorithm", "sha256");
        JsonArray signIdentitiesJsonArr = new JsonArray();
        postJsonObj.add("sign_identities", signIdentitiesJsonArr);
        JsonObject signIdentityJsonObj = new JsonObject();
        signIdentitiesJsonArr.add(signIdentityJsonObj);
        signIdentityJsonObj.addProperty("id", signIdentityId);
        String methodUrlP0 = TxApiClient.getResourcesUrl()
                + "/esigp/v1/signatures/device/raw";


        String httpMethod = "POST";
        String postData = postJsonObj.toString();
        // Creating the device signature answers 201 Created rather than 200.
        int successCode = 201;

        String resp = queryTx(methodUrlP0, accessToken, httpMethod, postData, successCode, LONG_TIMEOUT);

        JsonStreamParser parser = new JsonStreamParser(resp);
        JsonObject respJsonObj = (JsonObject) parser.next();
        // The process id from signature.id is what the polling and delete URLs are built from.
        String id = respJsonObj.getAsJsonObject("signature").
                getAsJsonPrimitive("id").getAsString();

        // This call blocks until the result arrives, or until cancel, a 410 response, or timeout
        // makes it throw.
        resp = pollSignatureResult(accessToken, id, scCallback);

        JsonObject resultOBJ = JsonParser.parseString(resp).getAsJsonObject() ;

        String status = resultOBJ.get("status").getAsString();

        // Only status "finished" yields a signature, returned as a one-element list. Any other
        // status deletes the process and throws with that status.
        if(status != null && status.equals("finished")) {

            String signature = resultOBJ.get("value").getAsString();
            List<byte[]> signatures = new ArrayList<>();
            byte[] sig = Base64.decode(signature);
            signatures.add(sig);

            return signatures;

        } else {
            // Timeout or error state
            deleteSignature(accessToken, id);
            throw new RuntimeException("Signature process failed with status : " + status);
        }
    }

    @SneakyThrows
    public String pollSignatureResult(String accessToken, String id, SmartCardCallback scCallback) {
        boolean isTimeout = false;
        long timeout = 120 * 1000; // milliseconds 
        int interval = 2000;
        int retry = 0;
        // 120000 / 2000 = 60 attempts, and on the last one (retry 59) isTimeout is true.
        long maxCount = timeout / interval;
        String httpMethod = "GET";
        String methodUrl = TxApiClient.getResourcesUrl() + "/esigp/v1/signatures/" + id + "/result";

        // Poll getSignature status until signature is ready or timeout
        while (retry < maxCount) {
            isTimeout = (retry == maxCount - 1);
            try {

                // Cancellation is checked before every request, and a cancel deletes the
                // server-side process before throwing.
                if(scCallback.isCancelled()) {
                    deleteSignature(accessToken, id);
                    throw new RuntimeException("Signature process cancel by user");
                } 

                HttpClient httpClient = new HttpClient(methodUrl);
                // The per-request timeout is 120 s, which is separate from the 2 s polling
                // interval.
                httpClient.setTimeout(120000);
                Map<String, String> headers = HttpUtils.bearerAuthHeader(accessToken);

                logger.debug("queryTx: requestUrl=" + methodUrl);

                InputStream input = httpClient.sendRequest(null, null,
                        getSslContext().getSocketFactory(), headers, httpMethod);

                // Once the result has been fetched, the server-side process is deleted, and then
                // the body is returned as a UTF-8 string.
                deleteSignature(accessToken, id);

                return new String(Stream.readStream(input), StandardCharsets.UTF_8);

            } catch (HttpClientException e) {
                int code = e.getResponseCode();
                
                // A 410 response ends polling with "TX TIMEOUT", and the process is not deleted. A
                // 404 means the result is not ready yet: the method sleeps 2 s and tries again, or
                // on the 60th attempt deletes the process and throws "API TIMEOUT".
                if (code == 410) {
                    logger.debug("Signature process failed with GONE");
                    throw new RuntimeException("TX TIMEOUT");
                } else if (code == 404) {
                    if (isTimeout) {
                        deleteSignature(accessToken, id);
                        logger.debug("Signature process failed with Timeout");
                        throw new RuntimeException("API TIMEOUT");
                    } else {
                        Thread.sleep(interval);
                    }
                } else if (code != 200) {
                    // Any other code except 200 fails at once. An exception that carries 200 falls
                    // through and is retried without sleeping.
                    throw new RuntimeException("TX ERROR: " + code);
                }
            }

            retry++;
        }
        // Reached only when the loop runs out without returning or throwing, which happens when
        // the last attempts ended in exceptions carrying code 200.
        throw new RuntimeException("API TIMEOUT");
    }

    private void deleteSignature(String accessToken, String id) {
        // Deletion is best effort: failures are logged as warnings and never rethrown, so cleanup
        // cannot replace the caller's own exception.
        try {
            String url = TxApiClient.getResourcesUrl() + "/esigp/v1/signatures/" + id;
            String httpMethod = "DELETE";
            int successCode = 200;

            queryTx(url, accessToken, httpMethod, null, successCode, SHORT_TIMEOUT);
        } catch (HttpClientException e) {
                int code = e.getResponseCode();
                logger.warn("Cannot delete TX signature process: {}", id + " http error code: " + code);
        } catch (RuntimeException e) {
                logger.warn("Cannot delete TX signature process: {}", id + " error: " + e.getMessage());
        }
    }

    /**
     * Parse Trustedx error message.
     */
    private String parseErrorMessage(String error) {
        // Returns the "error" field of a JSON error body. If the body does not parse or has no
        // such field, the raw text is returned instead.
        try {
            JsonObject jsonObj = (JsonObject) new JsonStreamParser(error).next();
            String errMsg = jsonObj.get("error").getAsString();

            return errMsg;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return error;
        }
    }

    public static String selectMobileIdIdentityId(List<TxSignIdentity> identities) {

        // A matching identity must be of type pki:x509 and carry both labels.
        return selectIdentityIdByLabels(identities, "mobileid", "x509:keyUsage:digitalSignature");
    }

    public static String selectEidIdentityId(List<TxSignIdentity> identities) {

        return selectIdentityIdByLabels(identities, "eid", "x509:keyUsage:digitalSignature");
    }    

    public static String selectIdentityIdForFlow(List<TxSignIdentity> identities, SignatureFlow flow) {
        // TX_QSEALC selects qsealc and TX_EIDSCAN selects eid. Any other flow, null included,
        // selects serverid, and all three also require the contentCommitment key usage label.
        if(SignatureFlow.TX_QSEALC.equals(flow)) {
            return selectIdentityIdByLabels(identities, "qsealc", "x509:keyUsage:contentCommitment");
        }
        else if(SignatureFlow.TX_EIDSCAN.equals(flow)) {
            return selectIdentityIdByLabels(identities, "eid", "x509:keyUsage:contentCommitment");
        } else {
            return selectIdentityIdByLabels(identities, "serverid", "x509:keyUsage:contentCommitment");
        }
    }    

    public static String selectIdentityIdByLabels(List<TxSignIdentity> identities, String...labels) {
        List<TxSignIdentity> filteredIdentities = filterSignIdentities(identities,
                "pki:x509", labels);

        int digitalSignatureIdentitiesCount = filteredIdentities.size();

        // Returns the id of the first match in input order, or null when no identity matches.
        return digitalSignatureIdentitiesCount > 0 ? filteredIdentities.get(0).getId() : null;
    }

    public static List<TxSignIdentity> filterSignIdentities(List<TxSignIdentity> identities,
                                                            String type, String... labels) {

        // A null identities list gives an empty result, and a null type disables the type check.
        List<TxSignIdentity> filteredIdentities = new ArrayList<>();

        if (identities != null) {
            // A null labels array rejects every identity, while an empty array accepts every
            // identity of the right type because containsAll of an empty list is true. For
            // example, labels {"eid","x509:keyUsage:digitalSignature"} keeps only identities
            // carrying both labels.
            List<String> labelsList = labels != null ? Arrays.asList(labels) : null;

            for (TxSignIdentity identity : identities) {
                logger.debug("getSignIdentities: try: " + identity);
                if (type != null && !type.equals(identity.getType())) {
                    logger.debug("getSignIdentities: skip type: " + identity.getType());
                    continue;
                }
                else if (labelsList == null || !identity.getLabels().containsAll(labelsList)) {
                    logger.debug("getSignIdentities: skip labels: " + identity.getLabels()
                            + ", required: " + labelsList);
                    continue;
                } else {
                    filteredIdentities.add(identity);
                }
            }
        }
        logger.debug("getSignIdentities: " + filteredIdentities.size());
        return filteredIdentities;
    }

    /**
     * Base64 encoded digest of the concatenated parts.
     */
    @SneakyThrows
    public static String digestOfParts(List<byte[]> parts, String resAlgo) {

        // The parts are concatenated in list order, digested with resAlgo, and Base64-encoded. An
        // empty list digests zero bytes, and @SneakyThrows covers the IOException that
        // OutputStream.write declares.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            result.write(part);
        }
        return Base64.encode(DigestGenerator.digest(result.toByteArray(), resAlgo));
    }

     // TX defaults to RSA,SHA-256  
    public static String toSignatureAlgorithm(String signatureAlgorithm) {
        // Any name containing "ecdsa" maps to "ecdsa". Otherwise the text before "with" is the
        // digest and the text after it is the key, for example "SHA-384withRSA" gives
        // "rsa-sha384". A null name, or one where "with" is missing or comes first, falls back to
        // "rsa-sha256".
        if (signatureAlgorithm != null) {
            String name = signatureAlgorithm.toLowerCase();
            if (name.contains("ecdsa")) {
                return "ecdsa";
            }

            int index = name.indexOf("with");
            if (index > 0) {
                String digestAlgo = name.substring(0, index);
                String keyAlgo = name.substring(index + 4);
                return keyAlgo + "-" + digestAlgo.replaceAll("-", "");
            }
        }
        return "rsa-sha256";
    }

    public static boolean isTxPageUrl(String ajaxUrl) {
        // Only the mobile ID wait, in-progress and identification pages and the two consent pages
        // count, so authorization and error URLs return false. A null ajaxUrl throws.
        boolean isTxPageUrl = ajaxUrl.matches(
                TxApiClient.MOBILE_ID_WAIT_PATTERN)
                || ajaxUrl.matches(TxApiClient.MOBILE_ID_IN_PROGRESS_PATTERN)
                || ajaxUrl.matches(TxApiClient.USER_CONSENT_PATTERN)
                || ajaxUrl.matches(TxApiClient.SIGNATURE_CONSENT_PATTERN)
                || ajaxUrl.matches(TxApiClient.MOBILE_ID_IDENTIFICATION_PAGE_PATTERN);
        return isTxPageUrl;
    }

    public static String findEzimogsLabel(TxSignIdentity identity) {
        // Returns the first label containing "eZīmogs", and orElseThrow throws
        // NoSuchElementException when no label does.
        return identity.getLabels().stream()
                .filter(label -> label.contains("eZīmogs"))
                .findFirst()
                .orElseThrow();
    }
}
