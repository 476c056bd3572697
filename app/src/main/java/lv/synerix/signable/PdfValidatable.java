/*
 * Validates a PdfDocument, with one shortcut: when checkForCollision is set and the document has
 * no signatures, it only runs SHA-1 collision detection on the working file and returns a root
 * result holding one structure check. In every other case, including any error during that check,
 * it delegates to the document's own validate with the given policy.
 */
package lv.synerix.signable;

import lv.eparaksts.pdf.PdfDocument;
import lv.eparaksts.util.SHA1DC;
import lv.eparaksts.validation.Validatable;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfValidatable implements Validatable {

	private final static Logger logger = LogManager.getLogger(PdfValidatable.class);
	
	private PdfDocument document;
	private boolean checkForCollision;
	
	public PdfValidatable(PdfDocument document, boolean checkForCollision) {
		this.document = document;
		this.checkForCollision = checkForCollision;
	}

	public ValidationResult validate() {
		return validate(null);
	}
	
	@Override
	public ValidationResult validate(ValidationPolicy policy) {
		try {
			if (checkForCollision) {
				int signatureCount = document.getSignatureCount();
				if (signatureCount == 0) {
					ValidationResult result = new ValidationResult(ValidationType.ROOT);
					ValidationResult structResult = result.addResult(ValidationType.STRUCTURE);
					// A detected collision marks the structure check failed, otherwise it passes;
					// either way full document validation is skipped.
					if (SHA1DC.digest(document.getWorkingFile()).isCollision()) {
						structResult.checkFailed("SHA-1 collision detected");
					} else {
						structResult.checkPassed();
					}
					return result;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return document.validate(policy);
	}

}
