// Stand-in for the eparaksts validation library, written for this project from its callers: something that can be validated against a policy.
package lv.eparaksts.validation;

public interface Validatable {

    /**
     * @param policy the policy, or null for the default policy.
     */
    ValidationResult validate(ValidationPolicy policy);
}
