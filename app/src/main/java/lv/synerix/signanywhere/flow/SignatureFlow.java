/*
 * Lists the signature flows; allFlows returns a fresh array copy, and valueOfName throws
 * IllegalArgumentException for an unknown name.
 */
package lv.synerix.signanywhere.flow;

public enum SignatureFlow {
    SC, TX, TX_QSEALC, TX_EIDSCAN;

    public static SignatureFlow[] allFlows() {
        return values().clone();
    }

    public static SignatureFlow valueOfName(String name) {
        return Enum.valueOf(SignatureFlow.class, name);
    }
}
