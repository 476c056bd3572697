// Stand-in for the eparaksts validation library, written for this project from its callers: a tree of checks, each with a status, reasons and sub-results.
package lv.eparaksts.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One check of a validation report. The status of a node is the worst of its own outcome and the
 * statuses of its sub-results (FAILED, then UNCHECKED, then PASSED); a node with no outcome and no
 * sub-results is UNCHECKED.
 */
public class ValidationResult {

    private final ValidationType type;
    private final Date validationDate = new Date();
    private final List<ValidationResult> results = new ArrayList<>();
    private final List<String> reasons = new ArrayList<>();
    private ValidationStatus status;
    private String description;

    public ValidationResult(ValidationType type) {
        this.type = type;
    }

    public ValidationType getType() {
        return type;
    }

    public Date getValidationDate() {
        return validationDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getReasons() {
        return Collections.unmodifiableList(reasons);
    }

    public List<ValidationResult> getResults() {
        return Collections.unmodifiableList(results);
    }

    public ValidationResult addResult(ValidationType type) {
        ValidationResult result = new ValidationResult(type);
        results.add(result);
        return result;
    }

    /**
     * Adds the result node of one signature; it can later be found with getSignatureResult.
     */
    public SignatureValidationResult addSignatureResult(String signatureId) {
        SignatureValidationResult result = new SignatureValidationResult(signatureId);
        results.add(result);
        return result;
    }

    public void checkPassed() {
        if (status == null) {
            status = ValidationStatus.PASSED;
        }
    }

    /**
     * The check could not be done (missing data, unknown trust); the reason is kept.
     */
    public void checkUnchecked(String reason) {
        if (status != ValidationStatus.FAILED) {
            status = ValidationStatus.UNCHECKED;
        }
        addReason(reason);
    }

    public void checkFailed(String reason) {
        status = ValidationStatus.FAILED;
        addReason(reason);
    }

    private void addReason(String reason) {
        if (reason != null) {
            reasons.add(reason);
        }
    }

    public ValidationStatus getStatus() {
        ValidationStatus worst = status;
        for (ValidationResult result : results) {
            ValidationStatus s = result.getStatus();
            if (worst == null || s.compareTo(worst) > 0) {
                worst = s;
            }
        }
        return worst != null ? worst : ValidationStatus.UNCHECKED;
    }

    /**
     * @return the result node of the signature with this id anywhere in the tree, or null.
     */
    public SignatureValidationResult getSignatureResult(String signatureId) {
        for (ValidationResult result : results) {
            if (result instanceof SignatureValidationResult
                    && ((SignatureValidationResult) result).getSignatureId().equals(signatureId)) {
                return (SignatureValidationResult) result;
            }
            SignatureValidationResult found = result.getSignatureResult(signatureId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
