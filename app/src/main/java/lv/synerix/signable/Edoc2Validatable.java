/*
 * Wraps an EDoc2 container for validation, and can treat a container with no signatures as passing
 * instead of running the library's validation.
 */
package lv.synerix.signable;

import lv.eparaksts.edoc.EDoc2;
import lv.eparaksts.validation.Validatable;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Edoc2Validatable implements Validatable {

   private static final Logger logger = LogManager.getLogger(Edoc2Validatable.class);
   
   private EDoc2 edoc;
   private boolean skipIfUnsigned;
   public Edoc2Validatable(EDoc2 edoc, boolean skipIfUnsigned) {
      this.edoc = edoc;
      this.skipIfUnsigned = skipIfUnsigned;
   }
   
   /**
    * Passes a null policy straight to EDoc2.validate.
    */
   public ValidationResult validate() {
      return validate(null);
   }

   @Override
   public ValidationResult validate(ValidationPolicy policy) {
      // The signature count is read on each call rather than at construction, so signatures added
      // after this object was created are validated.
      if (skipIfUnsigned && edoc.getSignatureCount() == 0) {
         // unsigned document passes when skipping is requested
         ValidationResult report = new ValidationResult(ValidationType.ROOT);
         report.checkPassed();
         return report;
      }
      return edoc.validate(policy);
   }
   
}
