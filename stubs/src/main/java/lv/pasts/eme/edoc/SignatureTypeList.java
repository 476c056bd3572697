/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * the signature types a document can be signed with, offered to EDOCSignatureCallback.
 */
package lv.pasts.eme.edoc;

public class SignatureTypeList {

    private final SignatureType[] signatureTypes;

    SignatureTypeList(SignatureType... signatureTypes) {
        this.signatureTypes = signatureTypes;
    }

    public SignatureType[] getSignatureTypes() {
        return signatureTypes;
    }
}
