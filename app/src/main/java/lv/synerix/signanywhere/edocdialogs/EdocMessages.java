/*
 * Turns numeric eDoc validator check types and statuses, signature levels and signature types into
 * localized display text. An unknown check type falls back to its own number, an unknown status to
 * a general hint, and an unknown level to an empty string.
 */
package lv.synerix.signanywhere.edocdialogs;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.pasts.eme.edoc.SignatureType;

public class EdocMessages {

	/**
	 * Each listed code maps to one resource key, and key numbers do not follow code order: 12
	 * gives key 9, 323 gives key 40. An unlisted code such as 42 comes back as the text "42".
	 */
	static String validatorMessage(int checkType) {
		switch (checkType) {
		case 0:
			return LocalizedStrings.getString("EDOCValidatorContainer.5");
		case 11:
			return LocalizedStrings.getString("EDOCValidatorContainer.6");
		case 12:
			return LocalizedStrings.getString("EDOCValidatorContainer.9");
		case 20:
			return LocalizedStrings.getString("EDOCValidatorContainer.13");
		case 21:
			return LocalizedStrings.getString("EDOCValidatorContainer.14");
		case 22:
			return LocalizedStrings.getString("EDOCValidatorContainer.15");
		case 23:
			return LocalizedStrings.getString("EDOCValidatorContainer.16");
		case 33:
			return LocalizedStrings.getString("EDOCValidatorContainer.23");
		case 111:
			return LocalizedStrings.getString("EDOCValidatorContainer.7");
		case 112:
			return LocalizedStrings.getString("EDOCValidatorContainer.8");
		case 121:
			return LocalizedStrings.getString("EDOCValidatorContainer.10");
		case 122:
			return LocalizedStrings.getString("EDOCValidatorContainer.11");
		case 123:
			return LocalizedStrings.getString("EDOCValidatorContainer.12");
		case 231:
			return LocalizedStrings.getString("EDOCValidatorContainer.17");
		case 311:
			return LocalizedStrings.getString("EDOCValidatorContainer.18");
		case 312:
			return LocalizedStrings.getString("EDOCValidatorContainer.19");
		case 313:
			return LocalizedStrings.getString("EDOCValidatorContainer.20");
		case 321:
			return LocalizedStrings.getString("EDOCValidatorContainer.21");
		case 322:
			return LocalizedStrings.getString("EDOCValidatorContainer.22");
		case 323:
			return LocalizedStrings.getString("EDOCValidatorContainer.40");
		case 331:
			return LocalizedStrings.getString("EDOCValidatorContainer.24");
		case 332:
			return LocalizedStrings.getString("EDOCValidatorContainer.25");
		case 333:
			return LocalizedStrings.getString("EDOCValidatorContainer.26");
		case 334:
			return LocalizedStrings.getString("EDOCValidatorContainer.27");
		case 335:
			return LocalizedStrings.getString("EDOCValidatorContainer.28");
		case 336:
			return LocalizedStrings.getString("EDOCValidatorContainer.29");
		case 337:
			return LocalizedStrings.getString("EDOCValidatorContainer.30");
		case 338:
			return LocalizedStrings.getString("EDOCValidatorContainer.31");
		case 339:
			return LocalizedStrings.getString("EDOCValidatorContainer.32");
		case 3310:
			return LocalizedStrings.getString("EDOCValidatorContainer.33");
		case 3311:
			return LocalizedStrings.getString("EDOCValidatorContainer.34");
		default:
			return String.valueOf(checkType);
		}
	}

	/**
	 * Status 1 gives key 35, 2 gives 37 and 3 gives 36. Any other value, including 0 or a negative
	 * number, gets key 38.
	 */
	static String validatorHint(int checkStatus) {
		String hintMsg;
		switch (checkStatus) {
		case 1:
			hintMsg = LocalizedStrings.getString("EDOCValidatorContainer.35");
			break;
		case 2:
			hintMsg = LocalizedStrings.getString("EDOCValidatorContainer.37");
			break;
		case 3:
			hintMsg = LocalizedStrings.getString("EDOCValidatorContainer.36");
			break;
		default:
			hintMsg = LocalizedStrings.getString("EDOCValidatorContainer.38");
		}
		return hintMsg;
	}

	/**
	 * Only levels 1 to 3 have names. Any other value gives an empty string, so its label shows
	 * blank.
	 */
	public static String signatureLevelName(int value) {
		switch (value) {
		case 1:
			return LocalizedStrings.getString("SignatureLevel.basic");
		case 2:
			return LocalizedStrings.getString("SignatureLevel.timestamped");
		case 3:
			return LocalizedStrings.getString("SignatureLevel.verified");
		default:
			return "";
		}
	}

	/**
	 * All simple signature types share one localized label. Other types show the library's own
	 * name, untranslated. st must not be null.
	 */
	public static String signatureTypeName(SignatureType st) {
		if (st.isSimpleSignatureType()) {
			return LocalizedStrings.getString("SignatureTypeChooser.5");
		} else {
			return st.getName();
		}
	}
}
