/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * one node of the validation result tree: a check type code, its status (1 passed, 2 failed,
 * 3 unchecked), reasons and child checks.
 */
package lv.pasts.eme.edoc;

import java.util.ArrayList;
import java.util.List;

public class EDOCValidatorResult {

    static final int PASSED = 1;
    static final int FAILED = 2;
    static final int UNCHECKED = 3;

    private final int type;
    private final String description;
    private final String signatureId;
    private int checkStatus = PASSED;
    private final List<String> reasons = new ArrayList<>();
    private final List<EDOCValidatorResult> results = new ArrayList<>();

    EDOCValidatorResult(int type, String description, String signatureId) {
        this.type = type;
        this.description = description;
        this.signatureId = signatureId;
    }

    public int getType() {
        return type;
    }

    /** Extra text shown after the check's name, or null. */
    public String getDescription() {
        return description;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public String[] getReasons() {
        return reasons.toArray(new String[0]);
    }

    public List<EDOCValidatorResult> getResults() {
        return results;
    }

    /**
     * The check that decides this result's status: the first leaf, in tree order, whose status
     * is the worst in this subtree; this result itself when it has no children.
     */
    public EDOCValidatorResult getCriticalResult() {
        for (EDOCValidatorResult child : results) {
            if (child.checkStatus == checkStatus) {
                return child.getCriticalResult();
            }
        }
        return this;
    }

    /** The result of the signature with this id, searched in the whole tree, or null. */
    public EDOCValidatorResult getSignatureResult(String id) {
        if (id != null && id.equals(signatureId)) {
            return this;
        }
        for (EDOCValidatorResult child : results) {
            EDOCValidatorResult found = child.getSignatureResult(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    EDOCValidatorResult add(EDOCValidatorResult child) {
        results.add(child);
        return child;
    }

    void fail(String reason) {
        checkStatus = FAILED;
        reasons.add(reason);
    }

    void uncheck(String reason) {
        if (checkStatus != FAILED) {
            checkStatus = UNCHECKED;
        }
        reasons.add(reason);
    }

    /** Sets this group's status to the worst status among its children. */
    EDOCValidatorResult aggregate() {
        for (EDOCValidatorResult child : results) {
            if (severity(child.checkStatus) > severity(checkStatus)) {
                checkStatus = child.checkStatus;
            }
        }
        return this;
    }

    private static int severity(int status) {
        return status == FAILED ? 2 : status == UNCHECKED ? 1 : 0;
    }
}
