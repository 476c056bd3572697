// Stand-in for the eparaksts trusted-list library, written for this project from its callers: identifiers of the known lists of trusted lists.
package lv.eparaksts.tsl;

public enum LotlId {
    EU
}
