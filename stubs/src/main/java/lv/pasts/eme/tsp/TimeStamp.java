/*
 * Stand-in for the PKI library's time-stamp token, written for this project from its callers:
 * an RFC 3161 token read with BouncyCastle: time, signing certificate and encoding.
 */
package lv.pasts.eme.tsp;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.eparaksts.org.bouncycastle.v170.util.Selector;

public class TimeStamp {

    private final TimeStampToken token;
    private final byte[] encoded;

    /** From the DER encoding of the token (a CMS SignedData). */
    public TimeStamp(byte[] encoded) {
        try {
            this.token = new TimeStampToken(new CMSSignedData(encoded));
            this.encoded = encoded.clone();
        } catch (Exception e) {
            throw new TSPException("not a time-stamp token: " + e.getMessage(), TSPException.GENERAL, e);
        }
    }

    public Date getGenTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    /** The certificate of the time-stamping unit, if the token carries it; else null. */
    @SuppressWarnings("unchecked")
    public X509Certificate getSigningCertificate() {
        Collection<X509CertificateHolder> matches = token.getCertificates()
                .getMatches((Selector<X509CertificateHolder>) (Selector<?>) token.getSID());
        if (matches.isEmpty()) {
            return null;
        }
        try {
            return new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
        } catch (Exception e) {
            throw new TSPException("bad certificate in time-stamp: " + e.getMessage(), TSPException.GENERAL, e);
        }
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
