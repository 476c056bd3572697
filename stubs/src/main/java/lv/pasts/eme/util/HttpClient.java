/*
 * Stand-in for the PKI library's HTTP client, written for this project from its callers:
 * HTTP(S) requests over java.net with optional TLS client authentication from a KeyStore.Builder.
 */
package lv.pasts.eme.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import lv.pasts.eme.cert.TrustStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClient {

    private static final Logger log = LogManager.getLogger(HttpClient.class);

    private final String url;
    private int timeout;

    public HttpClient(String url) {
        this.url = url;
    }

    /** Connect and read timeout in milliseconds (0 = none). */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public InputStream sendRequest(InputStream body, String contentType, SSLSocketFactory socketFactory) {
        return sendRequest(body, contentType, socketFactory, null, null);
    }

    public InputStream sendRequest(InputStream body, String contentType, SSLSocketFactory socketFactory,
            Map<String, String> headers) {
        return sendRequest(body, contentType, socketFactory, headers, null);
    }

    /**
     * Sends the request (POST when there is a body and no method is given, else GET) and returns the
     * response body. A status of 400 or more throws HttpClientException with the error body.
     */
    public InputStream sendRequest(InputStream body, String contentType, SSLSocketFactory socketFactory,
            Map<String, String> headers, String method) {
        HttpURLConnection conn = null;
        try {
            URLConnection plain = new URL(url).openConnection();
            if (!(plain instanceof HttpURLConnection)) {
                // a local URL (file:, e.g. a test CA's CRL) is read as it is
                try (InputStream in = plain.getInputStream()) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
            conn = (HttpURLConnection) plain;
            if (conn instanceof HttpsURLConnection && socketFactory != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            }
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod(method != null ? method : (body != null ? "POST" : "GET"));
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    body.transferTo(out);
                }
            }
            int code = conn.getResponseCode();
            log.debug("sendRequest: " + conn.getRequestMethod() + " " + url + " -> " + code);
            if (code >= 400) {
                InputStream err = conn.getErrorStream();
                String text = err != null ? new String(err.readAllBytes(), StandardCharsets.UTF_8) : null;
                throw new HttpClientException("HTTP " + code + " from " + url, code, conn.getContentType(), text, null);
            }
            try (InputStream in = conn.getInputStream()) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        } catch (IOException e) {
            throw new HttpClientException("request to " + url + " failed: " + e.getMessage(), -1, null,
                    e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** TLS client authentication with the key and certificate chain under alias; protocol null means "TLS". */
    public static SSLSocketFactory createSSLSocketFactory(KeyStore.Builder builder, String alias, String protocol) {
        try {
            SSLContext ctx = SSLContext.getInstance(protocol != null ? protocol : "TLS");
            ctx.init(new X509KeyManager[] {new AliasKeyManager(builder, alias)}, trustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new HttpClientException("cannot set up TLS: " + e.getMessage(), -1, null, e.getMessage(), e);
        }
    }

    /** Server authentication against the JRE's CAs and the configured CA folder. */
    public static SSLSocketFactory createTrustedSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, trustManagers(), null);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new HttpClientException("cannot set up TLS: " + e.getMessage(), -1, null, e.getMessage(), e);
        }
    }

    private static javax.net.ssl.TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(TrustStore.getInstance(true).getKeyStore());
        return tmf.getTrustManagers();
    }

    /** Offers only one key entry; the key is fetched when the handshake needs it. */
    private static final class AliasKeyManager implements X509KeyManager {

        private final KeyStore.Builder builder;
        private final String alias;

        AliasKeyManager(KeyStore.Builder builder, String alias) {
            this.builder = builder;
            this.alias = alias;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {alias};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String name) {
            try {
                Certificate[] chain = builder.getKeyStore().getCertificateChain(name);
                if (chain == null) {
                    Certificate cert = builder.getKeyStore().getCertificate(name);
                    chain = cert != null ? new Certificate[] {cert} : null;
                }
                return chain != null ? Arrays.copyOf(chain, chain.length, X509Certificate[].class) : null;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }

        @Override
        public PrivateKey getPrivateKey(String name) {
            try {
                KeyStore.ProtectionParameter pp = builder.getProtectionParameter(name);
                char[] password = (pp instanceof KeyStore.PasswordProtection)
                        ? ((KeyStore.PasswordProtection) pp).getPassword() : null;
                return (PrivateKey) builder.getKeyStore().getKey(name, password);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        }
    }
}
