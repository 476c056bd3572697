// Stand-in for the eparaksts trusted-list library, written for this project from its callers: one list of trusted lists; downloading and verifying it is not done by this stand-in.
package lv.eparaksts.tsl;

public class Lotl {

    private final LotlId id;

    Lotl(LotlId id) {
        this.id = id;
    }

    /**
     * Would refresh the trusted lists of the given territories. Fetching and checking the signed
     * lists is a later job, so this always fails.
     */
    public void update(String[] territories) {
        throw new UnsupportedOperationException("Trusted list update (" + id + ") is not available in this build");
    }
}
