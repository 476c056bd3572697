/*
 * Pairs an option value with its display text; toString returns the text, so controls show it
 * while code reads the value.
 */
package lv.synerix.signanywhere;

/** Option value with its display text. */
class LabeledChoice {
	String value;
	private String text;
	final PreferencesDialog owner;
	public LabeledChoice(PreferencesDialog owner, String option, String text) {
		this.owner = owner;
		this.value = option;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
