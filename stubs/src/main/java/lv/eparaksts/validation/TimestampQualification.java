// Stand-in for the eparaksts validation library, written for this project from its callers: whether a signature time-stamp comes from a qualified time-stamping authority (null = not established).
package lv.eparaksts.validation;

public enum TimestampQualification {
    QTSA
}
