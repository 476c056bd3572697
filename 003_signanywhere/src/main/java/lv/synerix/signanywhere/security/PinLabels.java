/*
 * Turns the (PIN 1) or (PIN 2) marker in a token label into a display name, where the PIN 1 marker
 * wins and a null or unmarked label gives PIN; for example, "Card (PIN 2)" gives PIN 2.
 */
package lv.synerix.signanywhere.security;

public class PinLabels {

	public final static String PIN1_MARKER = "(PIN 1)";
	public final static String PIN2_MARKER = "(PIN 2)";

	public static boolean hasPin1Marker(String tokenLabel) {
		return ((tokenLabel != null) && (tokenLabel.indexOf(PIN1_MARKER) >= 0));
	}
	
	public static boolean hasPin2Marker(String tokenLabel) {
		return ((tokenLabel != null) && (tokenLabel.indexOf(PIN2_MARKER) >= 0));
	}

	public static String describePin(String tokenLabel) {
		return pinName(hasPin1Marker(tokenLabel), hasPin2Marker(tokenLabel));
	}

	public static String pinName(boolean pin1, boolean pin2) {
		return pin1 ? "PIN 1" : (pin2 ? "PIN 2" : "PIN");
	}
}
