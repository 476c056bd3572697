/*
 * Maps one accented letter, given as a whole string, to the letter with a macron, caron or
 * cedilla, for example "á" to "ā" and "ś" to "š". Strings not in the table are returned unchanged.
 */
package lv.synerix.signanywhere.dialog;

import java.util.HashMap;
import java.util.Map;

public class MacronMapper {
	/**
	 * Filled once by the static block and only read afterwards; keys are single lowercase or
	 * uppercase letters.
	 */
	private static final Map<String, String> replacements = new HashMap<>();
	static {
		replacements.put("á", "ā");
		replacements.put("é", "ē");
		replacements.put("í", "ī");
		replacements.put("ú", "ū");
		replacements.put("Á", "Ā");
		replacements.put("É", "Ē");
		replacements.put("Í", "Ī");
		replacements.put("Ú", "Ū");
		
		replacements.put("ć", "č");
		replacements.put("ś", "š");
		replacements.put("ź",  "ž");
		replacements.put("Ć", "Č");
		replacements.put("Ś", "Š");
		replacements.put("Ź", "Ž");

		replacements.put("ǵ", "ģ");
		replacements.put("ḱ", "ķ");
		replacements.put("ĺ", "ļ");
		replacements.put("ń", "ņ");
		replacements.put("Ǵ", "Ģ");
		replacements.put("Ḱ", "Ķ");
		replacements.put("Ĺ", "Ļ");
		replacements.put("Ń", "Ņ");
	}
	
	/**
	 * The lookup matches the whole string, so "áa" or any multi-letter input comes back as is. A
	 * null input is not a key and is returned as null.
	 */
	public static String toMacron(String nonMacron) {
		if(replacements.containsKey(nonMacron)) {
			return replacements.get(nonMacron);
		} else {
			return nonMacron;
		}
	}

}
