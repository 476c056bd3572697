/*
 * Builds a PIN display name by searching a token label for the PIN 1 and PIN 2 markers. PIN 1 wins
 * when both are present, so "(PIN 1)(PIN 2)" gives "PIN 1", while a null label or one with no
 * marker gives "PIN".
 */
package lv.synerix.signanywhere.security;

public class PinLabels
{
	public static final String PIN1_MARKER = "(PIN 1)";
	public static final String PIN2_MARKER = "(PIN 2)";

	public static boolean hasPin1Marker(String tokenLabel)
	{
		return (tokenLabel != null) && (tokenLabel.indexOf(PIN1_MARKER) >= 0);
	}
	
	public static boolean hasPin2Marker(String tokenLabel)
	{
		return (tokenLabel != null) && (tokenLabel.indexOf(PIN2_MARKER) >= 0);
	}
	
	public static String pinLabelFor(String tokenLabel)
	{
		return describePins(hasPin1Marker(tokenLabel), hasPin2Marker(tokenLabel));
	}
	
	public static String describePins(boolean hasPin1, boolean hasPin2)
	{
		return hasPin1 ? "PIN 1" : (hasPin2 ? "PIN 2" : "PIN");
	}
}
