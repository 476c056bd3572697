// Stand-in for the eparaksts validation library, written for this project from its callers: the outcome of one check; FAILED outranks UNCHECKED, which outranks PASSED.
package lv.eparaksts.validation;

public enum ValidationStatus {
    PASSED,
    UNCHECKED,
    FAILED
}
