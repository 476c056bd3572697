/*
 * Stand-in for the signing library's TLS context factory, written for this project from its callers:
 * builds a JSSE SSLContext from a trust store and an optional client key store.
 */
package lv.eparaksts.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SSLContextFactory {

    private SSLContextFactory() {
    }

    /**
     * A null trust store means the JVM default trust; a null key store means no client
     * authentication. Failures are thrown as IllegalStateException.
     */
    public static SSLContext createSSLContext(KeyStore trustStore, KeyStore keyStore, char[] keyPassword,
            String protocol) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, keyPassword);
                keyManagers = kmf.getKeyManagers();
            }
            SSLContext ctx = SSLContext.getInstance(protocol);
            ctx.init(keyManagers, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot create SSL context: " + e.getMessage(), e);
        }
    }
}
