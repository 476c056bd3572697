// Stand-in for the eparaksts validation library, written for this project from its callers: the signature level a validation policy asks for (basic = no time-stamp required).
package lv.eparaksts.validation;

public enum SignatureProfile {
    BASIC_SIGNATURE
}
