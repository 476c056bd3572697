/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * a signature type offered at signing and stored with each signature, with its level
 * (1 basic, 2 time-stamped, 3 time-stamped and certificate verified).
 */
package lv.pasts.eme.edoc;

public class SignatureType {

    /** The one type this stand-in signs with. */
    static final String SIMPLE = "simple";

    private final String name;
    private int signatureLevel;

    SignatureType(String name, int signatureLevel) {
        this.name = name;
        this.signatureLevel = signatureLevel;
    }

    public String getName() {
        return name;
    }

    public boolean isSimpleSignatureType() {
        return SIMPLE.equals(name);
    }

    public int getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(int signatureLevel) {
        this.signatureLevel = signatureLevel;
    }
}
