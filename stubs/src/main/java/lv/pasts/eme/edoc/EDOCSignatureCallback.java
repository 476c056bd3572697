/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * the signer's answers while EDOC.addSignature runs (signature type, confirmation).
 */
package lv.pasts.eme.edoc;

import java.security.cert.X509Certificate;

public interface EDOCSignatureCallback {

    void signatureProgress();

    /** Returns the chosen type with its level set, or null to cancel. */
    SignatureType selectSignatureType(SignatureTypeList typeList);

    /**
     * Last question before the private key is used. timestampCertificate is the client
     * authentication certificate used towards the time-stamp service, null without a time stamp.
     */
    boolean confirmSignature(SignatureType signatureType, X509Certificate signerCertificate,
            X509Certificate timestampCertificate);
}
