// Stand-in for the eparaksts signature helper library, written for this project from its callers: the same validation data as QualifiedSignatureHelper, under the names the PDF signer reads.
package lv.eparaksts.helpers;

import java.security.cert.X509Certificate;
import java.util.List;

import lv.pasts.eme.tsp.TimeStamp;

public class PdfQualifiedSignatureHelper extends QualifiedSignatureHelper {

    public PdfQualifiedSignatureHelper(X509Certificate signingCertificate, TimeStamp timeStamp, boolean includeFullChain) {
        super(signingCertificate, timeStamp, includeFullChain);
    }

    public List<byte[]> getOCSPs() {
        return getOCSPResponses();
    }

    public List<byte[]> getCRLs() {
        return getCRLResponses();
    }
}
