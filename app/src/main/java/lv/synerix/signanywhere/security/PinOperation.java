/*
 * Holds one requested PIN or PUK update: the token, the input field to clear after a rejected
 * entry, the old and new secrets as char arrays, a display name taken from the token label, and
 * the token info refreshed after the attempt.
 */
package lv.synerix.signanywhere.security;

import javafx.scene.control.TextField;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenInfo;

/**
 * PIN or PUK update operation.
 */
class PinOperation
{
	final CryptoToken token;
	
	final TextField field;
	
	final char[] pin;
	final char[] newPin;
	
	final String pinLabel;
	
	CryptoTokenInfo tokenInfo;
	@SuppressWarnings("unused")
	final PinChangeDialog owner;
	
	PinOperation(PinChangeDialog owner, CryptoToken token, TextField field, String pin, String newPin)
	{
		this.owner = owner;
		this.token = token;
		this.field = field;
		
		this.pin = pin.toCharArray();
		this.newPin = newPin.toCharArray();		
		
		this.pinLabel = PinLabels.pinLabelFor(token.getTokenLabel());
	}
}
