/*
 * Turns validation types, statuses and timestamps into localized display text for the validation
 * dialogs. typeMessage and statusMessage map enum values to LocalizedStrings keys. formatTimestamp
 * joins a formatted date with a qualification label, and the two signature text methods pass the
 * current LocalizedStrings locale to ValidationHelper.
 */
package lv.synerix.signanywhere;

import java.util.Date;

import lv.eparaksts.helpers.ValidationHelper;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.TimestampQualification;
import lv.eparaksts.validation.ValidationStatus;
import lv.eparaksts.validation.ValidationType;

public class ValidationTexts {
	
	/**
	 * Used for the progress label and for the labels in the result tree. Both PDF signed-attribute
	 * types share key 14. Any type without a case here is shown by its enum name through
	 * String.valueOf.
	 */
	static String typeMessage(ValidationType type) {
		switch (type) {
		case ROOT: return LocalizedStrings.getString("ValidationMessages.0");
		case STRUCTURE: return LocalizedStrings.getString("ValidationMessages.1");
		case STRUCTURE_SIGNATURE_COUNT: return LocalizedStrings.getString("ValidationMessages.2");
		case STRUCTURE_EDOC_DATA_OBJECT_COUNT: return LocalizedStrings.getString("ValidationMessages.3");
		case STRUCTURE_PDF_PAGE_COUNT: return LocalizedStrings.getString("ValidationMessages.4");
		case SIGNATURE: return LocalizedStrings.getString("ValidationMessages.5");
		case SIGNATURE_TYPE: return LocalizedStrings.getString("ValidationMessages.24");
		case SIGNATURE_PROFILE: return LocalizedStrings.getString("ValidationMessages.6");
		case SIGNATURE_METHOD: return LocalizedStrings.getString("ValidationMessages.7");
		case SIGNATURE_TIMESTAMP: return LocalizedStrings.getString("ValidationMessages.8");
		case SIGNATURE_TIMESTAMP_SIGNATURE: return LocalizedStrings.getString("ValidationMessages.9");
		case SIGNATURE_TIMESTAMP_CERTIFICATE: return LocalizedStrings.getString("ValidationMessages.10");
		case SIGNATURE_SIGNING_CERTIFICATE: return LocalizedStrings.getString("ValidationMessages.13");
		case SIGNATURE_SIGNING_CERTIFICATE_CHAIN: return LocalizedStrings.getString("ValidationMessages.18");
		case SIGNATURE_SIGNING_CERTIFICATE_STATUS: return LocalizedStrings.getString("ValidationMessages.19");
		case SIGNATURE_PDF_ADBE_PKCS7_DETACHED_SIGNED_ATTRIBUTES: return LocalizedStrings.getString("ValidationMessages.14");
        case SIGNATURE_PDF_ETSI_CADES_DETACHED_SIGNED_ATTRIBUTES: return LocalizedStrings.getString("ValidationMessages.14");
		case SIGNATURE_EDOC_SIGNING_CERTIFICATE_REFERENCES: return LocalizedStrings.getString("ValidationMessages.15");
		case SIGNATURE_EDOC_DATA_OBJECT_REFERENCES: return LocalizedStrings.getString("ValidationMessages.16");
		case SIGNATURE_VALUE: return LocalizedStrings.getString("ValidationMessages.17");
		default: return String.valueOf(type);
		}
	}

	/**
	 * Fills the placeholder of ValidationContainer text 2; any status other than PASSED, UNCHECKED
	 * and FAILED falls back to key 23.
	 */
	static String statusMessage(ValidationStatus status) {
		switch (status) {
		case PASSED: return LocalizedStrings.getString("ValidationMessages.20");
		case UNCHECKED: return LocalizedStrings.getString("ValidationMessages.21");
		case FAILED: return LocalizedStrings.getString("ValidationMessages.22");
		default: return LocalizedStrings.getString("ValidationMessages.23");
		}
	}
	
	/**
	 * A null timestamp yields the placeholder text. Otherwise the date comes from DATE,
	 * followed by the qualification in parentheses: QTSA gets message 25, and any other non-null
	 * qualification gets message 26. A null qualification leaves the date alone, so the output
	 * looks like "date (qualification)" or just "date".
	 */
	public static String formatTimestamp(Date timestamp, TimestampQualification timestampQualification) {
		if (timestamp==null) {
			return LocalizedStrings.getString("SignaturePropertiesPanel.4");
		} else {
			String dateValue = DateFormats.DATE.format(timestamp);
			if (timestampQualification!=null) {
				String qualification = TimestampQualification.QTSA.equals(timestampQualification)?
						LocalizedStrings.getString("ValidationMessages.25") :
						LocalizedStrings.getString("ValidationMessages.26");
				return String.format("%s (%s)", dateValue, qualification);
			} else {
				return dateValue;
			}
		}
	}
	

	/**
	 * The text depends on the locale LocalizedStrings reports at call time, so a locale change
	 * affects later calls only.
	 */
	public static String qualificationText(SignatureValidationResult signatureValidationResult) {
		return ValidationHelper.getSignatureQualificationText(LocalizedStrings.getLocale(), signatureValidationResult);
	}
	
	/**
	 * Like qualificationText, this delegates to ValidationHelper using the current locale from
	 * LocalizedStrings.
	 */
	public static String legalBasisText(SignatureValidationResult signatureValidationResult) {
		return ValidationHelper.getLegalBasisText(LocalizedStrings.getLocale(), signatureValidationResult);
	}
	
	
	
}
