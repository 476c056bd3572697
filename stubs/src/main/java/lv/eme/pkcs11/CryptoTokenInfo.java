/*
 * Stand-in for the PKCS#11 library's token info, written for this project from its callers:
 * label, serial, PIN length limits and the PIN/PUK state read from the retry counters.
 */
package lv.eme.pkcs11;

public class CryptoTokenInfo {

    private final String label;
    private final String serialNumber;
    private final int minPinLen;
    private final int maxPinLen;
    private final int pinTriesLeft;
    private final int pinTries;
    private final int pukTriesLeft;
    private final int pukTries;

    CryptoTokenInfo(String label, String serialNumber, int minPinLen, int maxPinLen,
            int pinTriesLeft, int pinTries, int pukTriesLeft, int pukTries) {
        this.label = label;
        this.serialNumber = serialNumber;
        this.minPinLen = minPinLen;
        this.maxPinLen = maxPinLen;
        this.pinTriesLeft = pinTriesLeft;
        this.pinTries = pinTries;
        this.pukTriesLeft = pukTriesLeft;
        this.pukTries = pukTries;
    }

    public String getLabel() {
        return label;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getMinPinLen() {
        return minPinLen;
    }

    public int getMaxPinLen() {
        return maxPinLen;
    }

    /** At least one wrong PIN since the last right one, more than one try left. */
    public boolean isUserPinCountLow() {
        return pinTriesLeft < pinTries && pinTriesLeft > 1;
    }

    public boolean isUserPinFinalTry() {
        return pinTriesLeft == 1;
    }

    public boolean isUserPinLocked() {
        return pinTriesLeft <= 0;
    }

    public boolean isAdminPinCountLow() {
        return pukTriesLeft < pukTries && pukTriesLeft > 1;
    }

    public boolean isAdminPinFinalTry() {
        return pukTriesLeft == 1;
    }

    public boolean isAdminPinLocked() {
        return pukTriesLeft <= 0;
    }

    @Override
    public String toString() {
        return "CryptoTokenInfo[label=" + label + ", serial=" + serialNumber + ", pin=" + minPinLen + ".."
                + maxPinLen + ", pinTriesLeft=" + pinTriesLeft + "/" + pinTries + ", pukTriesLeft="
                + pukTriesLeft + "/" + pukTries + "]";
    }
}
