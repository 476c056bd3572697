package lv.synerix.signanywhere.security;

/**
 * Outcome of a successful PACE unlock: the reader used, the card ATR (hex), the PACE protocol OID
 * and the time the unlock took.
 */
public class UnlockResult {

    private final String terminalName;
    private final String atrHex;
    private final String protocolOid;
    private final long elapsedMs;

    public UnlockResult(String terminalName, String atrHex, String protocolOid, long elapsedMs) {
        this.terminalName = terminalName;
        this.atrHex = atrHex;
        this.protocolOid = protocolOid;
        this.elapsedMs = elapsedMs;
    }

    public String getTerminalName() {
        return terminalName;
    }
}
