/*
 * Stand-in for the PKI library's trust store, written for this project from its callers:
 * the CA certificates of the folder named by setting "trust.dir" (default ~/.euso/trust), plus the certificates handed on from the trusted lists (lv.eparaksts.tsl), optionally with the JRE's CAs.
 */
package lv.pasts.eme.cert;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lv.eparaksts.conf.ConfigManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TrustStore {

    private static final Logger log = LogManager.getLogger(TrustStore.class);

    static final String DIR_SETTING = "trust.dir";

    /** The certificates of the trusted lists' services in force, handed on by lv.eparaksts.tsl.Lotl. */
    private static volatile List<X509Certificate> listed = Collections.emptyList();

    private final KeyStore keyStore;
    private final List<X509Certificate> certificates = new ArrayList<>();

    private TrustStore() {
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create a key store", e);
        }
    }

    /** The CA folder's certificates, plus the JRE's CAs when withJreCaCerts is true. */
    public static TrustStore getInstance(boolean withJreCaCerts) {
        TrustStore ts = new TrustStore();
        String def = new File(new File(System.getProperty("user.home"), ".euso"), "trust").getPath();
        File dir = new File(ConfigManager.getProperty(DIR_SETTING, def));
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    ts.addFile(f);
                }
            }
        }
        for (X509Certificate c : listed) {
            ts.add(c);
        }
        if (withJreCaCerts) {
            ts.addJreCaCerts();
        }
        return ts;
    }

    /** Replaces the certificates taken from the trusted lists; each new instance trusts them. */
    public static void setListedCertificates(List<X509Certificate> certificates) {
        listed = Collections.unmodifiableList(new ArrayList<>(certificates));
    }

    /** Adds the CAs the JVM trusts by default. */
    public void addJreCaCerts() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        add(c);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the JRE's CA certificates", e);
        }
    }

    /** Trusted certificate entries only. */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * The path from cert up to (not including) a trusted CA; includeAnchor appends the CA certificate.
     * The certificate must be valid now.
     */
    public CertPath generateCertificatePath(X509Certificate cert, boolean includeAnchor) {
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertValidatorException("certificate expired: " + cert.getSubjectX500Principal(),
                    CertValidatorException.EXPIRED, e);
        } catch (CertificateNotYetValidException e) {
            throw new CertValidatorException("certificate not yet valid: " + cert.getSubjectX500Principal(),
                    CertValidatorException.NOT_YET_VALID, e);
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (isTrusted(cert)) {
                return cf.generateCertPath(Collections.singletonList(cert));
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(keyStore, target);
            params.setRevocationEnabled(false);
            List<Certificate> pool = new ArrayList<>(certificates);
            pool.add(cert);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX")
                    .build(params);
            CertPath path = result.getCertPath();
            if (!includeAnchor || result.getTrustAnchor().getTrustedCert() == null) {
                return path;
            }
            List<Certificate> list = new ArrayList<>(path.getCertificates());
            list.add(result.getTrustAnchor().getTrustedCert());
            return cf.generateCertPath(list);
        } catch (Exception e) {
            throw new CertValidatorException("no trusted path for " + cert.getSubjectX500Principal() + ": "
                    + e.getMessage(), CertValidatorException.PATH_INVALID, e);
        }
    }

    boolean isTrusted(X509Certificate cert) {
        try {
            return keyStore.getCertificateAlias(cert) != null;
        } catch (KeyStoreException e) {
            return false;
        }
    }

    /** The trusted CA certificate that signed cert, or null. */
    X509Certificate findIssuer(X509Certificate cert) {
        for (X509Certificate ca : certificates) {
            if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(ca.getPublicKey());
                    return ca;
                } catch (Exception e) {
                    // same name, other key
                }
            }
        }
        return null;
    }

    private void addFile(File f) {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                add((X509Certificate) c);
            }
        } catch (Exception e) {
            log.warn("not a certificate file: " + f + ": " + e.getMessage());
        }
    }

    private void add(X509Certificate c) {
        try {
            if (keyStore.getCertificateAlias(c) == null) {
                keyStore.setCertificateEntry("ca" + certificates.size(), c);
                certificates.add(c);
            }
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
