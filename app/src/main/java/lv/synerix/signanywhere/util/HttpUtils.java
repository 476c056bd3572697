/*
 * Helpers for plain HTTP(S) work: streaming a URL's body into a file or stream with optional
 * progress cancellation, posting a form through an HttpClient, and building or parsing query
 * strings and Authorization headers. Both download overloads go through readUrl, which accepts
 * status 200 only and throws for anything else.
 */
package lv.synerix.signanywhere.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;
import lv.eparaksts.util.Stream;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUtils {
    private static final Logger LOG = LogManager.getLogger(HttpUtils.class);

    /**
     * The file is created or truncated before the request, so a failed or cancelled download
     * leaves an empty or partial file. Only FileNotFoundException is declared; network errors
     * escape undeclared from readUrl.
     */
    public static void download(URL url, File f,
            SSLSocketFactory sf, IntPairFilter cbFilter) throws FileNotFoundException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            readUrl(url, fos, sf, 0, cbFilter);
        } finally {
            FileUtils.closeQuietly(fos);
        }
    }

    public static void download(String url, OutputStream os,
            SSLSocketFactory sslsf, IntPairFilter cbFilter) throws MalformedURLException {
        readUrl(new URL(url), os, sslsf, 0, cbFilter);
    }

    @SneakyThrows
    public static void readUrl(URL url, OutputStream os, SSLSocketFactory sf,
            int timeOut, IntPairFilter cancelFilter) {
        LOG.debug("read: " + url);
        // setFollowRedirects is a JVM-wide static setting, so it also applies to every other
        // HttpURLConnection created afterwards.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // HTTPS connection can use a specific certificate if a socket factory
        // (sf) is specified
        if (c instanceof HttpsURLConnection) {
            if (null != sf) {
                ((HttpsURLConnection) c).setSSLSocketFactory(sf);
            } else {
                LOG.info("HttpsURLConnection using the default SSLSocketFactory");
            }
        }

        c.setAllowUserInteraction(false);
        c.setUseCaches(false);

        // A timeout of zero or less keeps the connection's defaults; a positive value, in
        // milliseconds, is used for both connect and read.
        if (timeOut > 0) {
            LOG.debug("read: set timeout: " + timeOut);
            c.setReadTimeout(timeOut);
            c.setConnectTimeout(timeOut);
        }

        int rc = c.getResponseCode();
        String rmsg = c.getResponseMessage();
        LOG.debug("read: response: " + rc + ", " + rmsg);
        // Any other code, including other 2xx codes, throws IOException undeclared through
        // @SneakyThrows.
        if (rc == HttpURLConnection.HTTP_OK) { // 200 == OK
            InputStream is = null;
            try {
                int pos = 0;
                // size is -1 when the server sends no Content-Length. The filter gets the running
                // byte count and this size after each chunk, and a false return stops reading,
                // leaving the bytes already written in os. os is not closed here.
                int size = c.getContentLength();
                is = c.getInputStream();
                byte[] b = new byte[4096];
                int count;
                while ((count = is.read(b)) != -1) {
                    os.write(b, 0, count);
                    if (null != cancelFilter) {
                        pos += count;
                        if (!cancelFilter.accept(pos, size)) {
                            LOG.debug("cancel requested");
                            break;
                        }
                    }
                }
            } finally {
                FileUtils.closeQuietly(is);
            }
        } else {
            throw new IOException("Bad response: " + rc + ", " + rmsg);
        }
    }

    /**
     * Sends params as an application/x-www-form-urlencoded UTF-8 body built by buildQuery with
     * safe false, so values go in unencoded and a value containing & or = shifts the field
     * boundaries.
     */
    public static byte[] postForm(HttpClient client, Map<String, String> params,
            Map<String, String> headers, SSLSocketFactory sslsf) {
        String contentType = "application/x-www-form-urlencoded";
        String payload = buildQuery(params, false);
        return Stream.readStream(
                client.sendRequest(new ByteArrayInputStream(payload.
                        getBytes(UTF_8)), contentType, sslsf, headers));
    }

    /**
     * Joins non-null entries as key=value with &, in the map's iteration order. Keys are never
     * encoded, and values are encoded only when safe is true, with URLEncoder turning spaces into
     * '+': {a="x y", b=null, c="1"} with safe gives "a=x+y&c=1". A null or empty map gives "".
     */
    public static String buildQuery(Map<String, String> params, boolean safe) {
        String res = "";
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value == null) {
                    continue;
                }
                res += ((res.length() == 0) ? "" : "&") + key + "="
                        + (safe ? URLEncoder.encode(value, UTF_8) : value);
            }
        }
        return res;
    }

    /**
     * User and password are each URL-encoded before they are joined, so a colon in the user name
     * becomes %3A and cannot split the pair.
     */
    public static String basicAuthToken(String user, String password) {
        return Base64.encode((URLEncoder.encode(user, UTF_8) + ":"
                + URLEncoder.encode(password, UTF_8)).getBytes(UTF_8));
    }

    public static Map<String, String> basicAuthHeader(String token) {
        Map<String, String> retValue = new HashMap<String, String>();
        retValue.put("Authorization", "Basic " + token);
        return retValue;
    }

    public static Map<String, String> bearerAuthHeader(String token) {
        Map<String, String> retValue = new HashMap<String, String>();
        retValue.put("Authorization", "Bearer " + token);
        return retValue;
    }

    /**
     * Splits the raw query on & and decodes keys and values as UTF-8 when a non-empty key comes
     * before '='. "a=1&b&c=" gives a=1, b=null and c=null, and a pair with no such key, like "b"
     * or "=x", is kept undecoded as the key with a null value. Later duplicates overwrite earlier
     * ones, and insertion order is kept.
     */
    public static Map<String, String> parseQuery(URL url) {
        Map<String, String> retValue = new LinkedHashMap<String, String>();
        if (url.getQuery() != null) {
            for (String keyValue : url.getQuery().split("&")) {
                int keyValueSep = keyValue.indexOf("=");
                String key = keyValueSep > 0
                        ? URLDecoder.decode(keyValue.substring(0, keyValueSep), UTF_8) : keyValue;
                String value = keyValueSep > 0 && keyValue.length() > keyValueSep + 1
                        ? URLDecoder.decode(keyValue.substring(keyValueSep + 1), UTF_8) : null;
                retValue.put(key, value);
            }
        }
        return retValue;
    }
}
