// Stand-in for the eparaksts signature helper library, written for this project from its callers: collects the certificates and revocation data (OCSP, else CRL) that a long-term signature embeds.
package lv.eparaksts.helpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.eparaksts.org.bouncycastle.v170.asn1.DEROctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AccessDescription;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AuthorityInformationAccess;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.CRLDistPoint;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DistributionPoint;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DistributionPointName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPReqBuilder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.pasts.eme.tsp.TimeStamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * For the signing certificate and the time-stamp's certificate: the chain is followed through the
 * certificates' "CA issuers" links (only with includeFullChain; otherwise just the certificate and
 * its issuer), and the status of each is fetched from its OCSP responder, or else its CRL. A
 * certificate with neither link gets no revocation data; a failed download throws.
 */
public class QualifiedSignatureHelper {

    private static final Logger log = LogManager.getLogger(QualifiedSignatureHelper.class);

    private static final int TIMEOUT = 30000;
    private static final int MAX_CHAIN = 10;

    private final List<X509Certificate> certificates = new ArrayList<>();
    private final List<byte[]> ocspResponses = new ArrayList<>();
    private final List<byte[]> crls = new ArrayList<>();

    public QualifiedSignatureHelper(X509Certificate signingCertificate, TimeStamp timeStamp, boolean includeFullChain) {
        try {
            collect(signingCertificate, includeFullChain);
            if (timeStamp != null && timeStamp.getSigningCertificate() != null) {
                collect(timeStamp.getSigningCertificate(), includeFullChain);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Validation data could not be fetched: " + e.getMessage(), e);
        }
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * @return DER-encoded OCSP responses.
     */
    public List<byte[]> getOCSPResponses() {
        return ocspResponses;
    }

    /**
     * @return DER-encoded CRLs.
     */
    public List<byte[]> getCRLResponses() {
        return crls;
    }

    private void collect(X509Certificate certificate, boolean includeFullChain) throws IOException {
        X509Certificate current = certificate;
        for (int i = 0; current != null && i < MAX_CHAIN; i++) {
            if (!certificates.contains(current)) {
                certificates.add(current);
            }
            if (isSelfIssued(current)) {
                return;
            }
            X509Certificate issuer = fetchIssuer(current);
            if (issuer != null) {
                addRevocationData(current, issuer);
            }
            if (!includeFullChain && issuer != null) {
                if (!certificates.contains(issuer)) {
                    certificates.add(issuer);
                }
                return;
            }
            current = issuer;
        }
    }

    private static boolean isSelfIssued(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    private X509Certificate fetchIssuer(X509Certificate certificate) throws IOException {
        for (String url : accessLocations(certificate, AccessDescription.id_ad_caIssuers)) {
            try (InputStream in = new ByteArrayInputStream(send(url, null, null))) {
                Collection<? extends java.security.cert.Certificate> found =
                        CertificateFactory.getInstance("X.509").generateCertificates(in);
                for (java.security.cert.Certificate c : found) {
                    X509Certificate candidate = (X509Certificate) c;
                    if (candidate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                        return candidate;
                    }
                }
            } catch (java.security.cert.CertificateException e) {
                throw new IOException("Bad issuer certificate at " + url, e);
            }
        }
        log.debug("no issuer link for " + certificate.getSubjectX500Principal());
        return null;
    }

    private void addRevocationData(X509Certificate certificate, X509Certificate issuer) throws IOException {
        List<String> ocspUrls = accessLocations(certificate, AccessDescription.id_ad_ocsp);
        if (!ocspUrls.isEmpty()) {
            ocspResponses.add(requestOcsp(ocspUrls.get(0), certificate, issuer));
            return;
        }
        List<String> crlUrls = crlLocations(certificate);
        if (!crlUrls.isEmpty()) {
            crls.add(send(crlUrls.get(0), null, null));
        }
    }

    private static byte[] requestOcsp(String url, X509Certificate certificate, X509Certificate issuer) throws IOException {
        try {
            CertificateID id = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), certificate.getSerialNumber());
            OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(id);
            builder.setRequestExtensions(new lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extensions(
                    new Extension(lv.eparaksts.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
                            false, new DEROctetString(BigInteger.valueOf(System.nanoTime()).toByteArray()))));
            byte[] response = send(url, builder.build().getEncoded(), "application/ocsp-request");
            OCSPResp resp = new OCSPResp(response);
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new IOException("OCSP responder " + url + " answered with status " + resp.getStatus());
            }
            return resp.getEncoded();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("OCSP request to " + url + " failed: " + e.getMessage(), e);
        }
    }

    private static List<String> accessLocations(X509Certificate certificate,
            lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier method) throws IOException {
        List<String> urls = new ArrayList<>();
        byte[] value = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null) {
            return urls;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                ASN1Primitive.fromByteArray(DEROctetString.getInstance(value).getOctets()));
        for (AccessDescription description : aia.getAccessDescriptions()) {
            if (description.getAccessMethod().equals(method)) {
                addUri(urls, description.getAccessLocation());
            }
        }
        return urls;
    }

    private static List<String> crlLocations(X509Certificate certificate) throws IOException {
        List<String> urls = new ArrayList<>();
        byte[] value = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (value == null) {
            return urls;
        }
        CRLDistPoint points = CRLDistPoint.getInstance(
                ASN1Primitive.fromByteArray(DEROctetString.getInstance(value).getOctets()));
        for (DistributionPoint point : points.getDistributionPoints()) {
            DistributionPointName name = point.getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                    addUri(urls, generalName);
                }
            }
        }
        return urls;
    }

    private static void addUri(List<String> urls, GeneralName name) {
        if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
            String url = name.getName().toString();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                urls.add(url);
            }
        }
    }

    private static byte[] send(String url, byte[] body, String contentType) throws IOException {
        log.debug("fetch: " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
