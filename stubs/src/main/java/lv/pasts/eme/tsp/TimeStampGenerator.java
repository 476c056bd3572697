/*
 * Stand-in for the PKI library's time-stamp client, written for this project from its callers:
 * RFC 3161 requests with BouncyCastle over HTTP(S) to the responder URL from setting "tsp.responder.url".
 */
package lv.pasts.eme.tsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import lv.eparaksts.conf.ConfigManager;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.operator.DefaultDigestAlgorithmIdentifierFinder;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampRequest;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampResponse;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.HttpClientException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TimeStampGenerator {

    private static final Logger log = LogManager.getLogger(TimeStampGenerator.class);

    public static final String DIGEST_ALGORITHM_SHA1 = "SHA-1";
    public static final String DIGEST_ALGORITHM_SHA256 = "SHA-256";

    static final String URL_SETTING = "tsp.responder.url";

    private TimeStampGenerator() {
    }

    /** The configured responder URL (the same for every certificate here). */
    public static String getTimeStampResponderURL(X509Certificate cert) {
        String url = ConfigManager.getProperty(URL_SETTING, null);
        if (url == null || url.isEmpty()) {
            throw new TSPException("no time-stamp responder configured (" + URL_SETTING + ")", TSPException.GENERAL);
        }
        return url;
    }

    /** Requests a token for the digest (made with digestAlgorithm) from url, with a nonce and the TSA certificate. */
    public static TimeStamp requestTimeStamp(String digestAlgorithm, byte[] digest, String url,
            SSLSocketFactory socketFactory, Map<String, String> headers) {
        ASN1ObjectIdentifier oid = new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm).getAlgorithm();
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(true);
        TimeStampRequest request = gen.generate(oid, digest, new BigInteger(64, new SecureRandom()));
        byte[] body;
        try {
            body = request.getEncoded();
        } catch (IOException e) {
            throw new TSPException("cannot encode the request: " + e.getMessage(), TSPException.GENERAL, e);
        }
        byte[] reply;
        try {
            reply = new HttpClient(url).sendRequest(new ByteArrayInputStream(body), "application/timestamp-query",
                    socketFactory, headers).readAllBytes();
        } catch (HttpClientException e) {
            int code = e.getResponseCode();
            throw new TSPException("time-stamp request to " + url + " failed: " + e.getMessage(),
                    (code == 401 || code == 403) ? TSPException.REQUEST_FORBIDDEN : TSPException.GENERAL, e);
        } catch (IOException e) {
            throw new TSPException("time-stamp request to " + url + " failed: " + e.getMessage(),
                    TSPException.GENERAL, e);
        }
        TimeStampResponse response;
        try {
            response = new TimeStampResponse(reply);
        } catch (Exception e) {
            throw new TSPException("bad time-stamp response: " + e.getMessage(), TSPException.GENERAL, e);
        }
        if (response.getTimeStampToken() == null) {
            throw new TSPException("time-stamp request rejected: status " + response.getStatus() + ", "
                    + response.getStatusString() + ", " + failText(response.getFailInfo() != null
                    ? response.getFailInfo().intValue() : 0), TSPException.REQUEST_REJECTED);
        }
        try {
            response.validate(request);
            TimeStamp ts = new TimeStamp(response.getTimeStampToken().getEncoded());
            log.debug("requestTimeStamp: " + url + ": " + ts.getGenTime());
            return ts;
        } catch (TSPException e) {
            throw e;
        } catch (Exception e) {
            throw new TSPException("time-stamp response does not match the request: " + e.getMessage(),
                    TSPException.GENERAL, e);
        }
    }

    /** RFC 3161 PKIFailureInfo bits as text. */
    private static String failText(int bits) {
        StringBuilder sb = new StringBuilder();
        if ((bits & (1 << 7)) != 0) {
            sb.append("unrecognized or unsupported algorithm;");
        }
        if ((bits & (1 << 5)) != 0) {
            sb.append("bad request;");
        }
        if ((bits & (1 << 2)) != 0) {
            sb.append("bad data format;");
        }
        if ((bits & (1 << 1)) != 0) {
            sb.append("time not available;");
        }
        if ((bits & 1) != 0) {
            sb.append("unaccepted policy;");
        }
        if ((bits & (1 << 14)) != 0) {
            sb.append("unaccepted extension;");
        }
        if ((bits & (1 << 15)) != 0) {
            sb.append("additional info not available;");
        }
        if ((bits & (1 << 25)) != 0) {
            sb.append("system failure;");
        }
        return sb.toString();
    }
}
