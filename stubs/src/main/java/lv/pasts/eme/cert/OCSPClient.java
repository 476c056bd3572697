/*
 * Stand-in for the PKI library's OCSP client, written for this project from its callers:
 * asks the OCSP responder named in the certificate (AIA) for its status, with BouncyCastle.
 */
package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1IA5String;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.DEROctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AccessDescription;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AuthorityInformationAccess;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.CertificateStatus;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPReq;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPReqBuilder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.RevokedStatus;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.SingleResp;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentVerifierProviderBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.HttpClientException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OCSPClient {

    private static final Logger log = LogManager.getLogger(OCSPClient.class);

    private final TrustStore trustStore;
    private final boolean useNonce;

    public OCSPClient(TrustStore trustStore, boolean useNonce) {
        this.trustStore = trustStore;
        this.useNonce = useNonce;
    }

    /** Throws CertValidatorException unless the responder says "good" (or revoked only after date). */
    void checkStatus(X509Certificate cert, Date date) {
        X509Certificate issuer = trustStore.findIssuer(cert);
        if (issuer == null) {
            throw new CertValidatorException("issuer not trusted: " + cert.getIssuerX500Principal(),
                    CertValidatorException.OCSP_REQUEST);
        }
        String url = ocspUrl(cert);
        CertificateID id;
        byte[] nonce = null;
        byte[] request;
        try {
            id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(id);
            if (useNonce) {
                nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                builder.setRequestExtensions(new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
                        false, new DEROctetString(nonce))));
            }
            OCSPReq req = builder.build();
            request = req.getEncoded();
        } catch (Exception e) {
            throw new CertValidatorException("cannot build the OCSP request: " + e.getMessage(),
                    CertValidatorException.OCSP_REQUEST, e);
        }
        byte[] response;
        try {
            response = new HttpClient(url).sendRequest(new ByteArrayInputStream(request), "application/ocsp-request",
                    null).readAllBytes();
        } catch (HttpClientException | java.io.IOException e) {
            throw new CertValidatorException("OCSP request to " + url + " failed: " + e.getMessage(),
                    CertValidatorException.OCSP_REQUEST, e);
        }
        SingleResp single = parse(response, id, issuer, nonce);
        Object status = single.getCertStatus();
        if (status == CertificateStatus.GOOD) {
            log.debug("checkStatus: good: " + cert.getSubjectX500Principal());
            return;
        }
        if (status instanceof RevokedStatus) {
            Date when = ((RevokedStatus) status).getRevocationTime();
            if (!when.after(date)) {
                throw new CertValidatorException("certificate revoked on " + when, CertValidatorException.REVOKED);
            }
            return;
        }
        throw new CertValidatorException("OCSP responder does not know the certificate",
                CertValidatorException.OCSP_UNKNOWN);
    }

    private static SingleResp parse(byte[] response, CertificateID id, X509Certificate issuer, byte[] nonce) {
        BasicOCSPResp basic;
        try {
            OCSPResp resp = new OCSPResp(response);
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new CertValidatorException("OCSP responder status " + resp.getStatus(),
                        CertValidatorException.OCSP_RESPONSE);
            }
            basic = (BasicOCSPResp) resp.getResponseObject();
        } catch (CertValidatorException e) {
            throw e;
        } catch (Exception e) {
            throw new CertValidatorException("bad OCSP response: " + e.getMessage(),
                    CertValidatorException.OCSP_RESPONSE, e);
        }
        try {
            X509Certificate responder = issuer;
            X509CertificateHolder[] certs = basic.getCerts();
            if (certs != null && certs.length > 0) {
                responder = new JcaX509CertificateConverter().getCertificate(certs[0]);
                if (!responder.equals(issuer)) {
                    responder.verify(issuer.getPublicKey());
                }
            }
            if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder.getPublicKey()))) {
                throw new IllegalStateException("signature does not verify");
            }
        } catch (Exception e) {
            throw new CertValidatorException("OCSP response not trusted: " + e.getMessage(),
                    CertValidatorException.OCSP_SIGNATURE, e);
        }
        if (nonce != null) {
            Extension ext = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            if (ext != null && !Arrays.equals(nonce, ext.getExtnValue().getOctets())) {
                throw new CertValidatorException("OCSP nonce mismatch", CertValidatorException.OCSP_RESPONSE);
            }
        }
        for (SingleResp single : basic.getResponses()) {
            if (single.getCertID().equals(id)) {
                return single;
            }
        }
        throw new CertValidatorException("OCSP response is not about the certificate",
                CertValidatorException.OCSP_RESPONSE);
    }

    private static String ocspUrl(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext != null) {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    ASN1OctetString.getInstance(ext).getOctets());
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                GeneralName gn = ad.getAccessLocation();
                if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
                        && gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ASN1IA5String.getInstance(gn.getName()).getString();
                }
            }
        }
        throw new CertValidatorException("certificate names no OCSP responder", CertValidatorException.OCSP_REQUEST);
    }
}
