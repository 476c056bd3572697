// Stand-in for the eparaksts validation library, written for this project from its callers: what a validation requires; a null profile means the default profile (time-stamp expected).
package lv.eparaksts.validation;

public class ValidationPolicy {

    private SignatureProfile signatureProfile;

    public SignatureProfile getSignatureProfile() {
        return signatureProfile;
    }

    public void setSignatureProfile(SignatureProfile signatureProfile) {
        this.signatureProfile = signatureProfile;
    }
}
