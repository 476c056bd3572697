/*
 * Groups the one or two PKCS#11 tokens that a card exposes for PIN 1 and PIN 2 into a single entry
 * keyed by serial. The constructor puts the given token in the PIN 1 or PIN 2 slot and builds the
 * serial and display label, extending both with the first certificate's subject CN. merge then
 * joins entries whose serials match.
 */
package lv.synerix.signanywhere.security;

import java.util.List;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.pasts.eme.util.X509CertificateInfo;

public class TokenEntry
{
	private CryptoToken pin1Token;
	private CryptoToken pin2Token;
	
	private List<CryptoTokenCertificate> certificates;
	
	private String serial;
	private String label;

	public TokenEntry(CryptoToken token)
	{
		String tokenLabel = token.getTokenLabel();
		
		// A label carrying the PIN 2 marker puts the token in the PIN 2 slot and any other label
		// puts it in PIN 1, so one slot stays null until merge fills it.
		if (PinLabels.hasPin2Marker(tokenLabel))
			pin2Token = token;
		else
			pin1Token = token;
		
		serial = token.getTokenSerial();
		label = token.getTokenLabel();
		
		// Both PIN markers are removed, so the PIN 1 and PIN 2 tokens of one card end up with the
		// same display label.
		label = label.replace("(PIN 1)", "").trim();
		label = label.replace("(PIN 2)", "").trim();
		
		certificates = token.getCertificates();

		// Only the first certificate is used; for example serial 123 with subject CN ABC becomes
		// 123-ABC, and the label gains (ABC).
		if ((certificates != null) && (certificates.size() != 0))
		{
			CryptoTokenCertificate cerificate = certificates.get(0);

			String subjectCN = X509CertificateInfo.getCommonName(cerificate.getCertificate()
					.getSubjectX500Principal());

			if (subjectCN != null)
			{
				serial += "-" + subjectCN;
				label += " (" + subjectCN + ")";
			}
		}
	}
	
	public List<CryptoTokenCertificate> getCertificates()
	{
		return certificates;
	}
	
	public String getSerial()
	{
		return serial;
	}

	public String getLabel()
	{
		return label;
	}

	public CryptoToken getPin1Token()
	{
		return pin1Token;
	}

	public CryptoToken getPin2Token()
	{
		return pin2Token;
	}

	public boolean merge(TokenEntry tokenEntry)
	{
		// Entries match on the combined serial. On a match the other entry's tokens and
		// certificates are taken over, and a second token for an already filled PIN slot throws.
		boolean match = serial.equals(tokenEntry.getSerial());
		
		if (match)
		{
			if (tokenEntry.pin1Token != null)
			{
				if (pin1Token != null)
					throw new RuntimeException("PIN 1 ambiguous: " + label);
				
				pin1Token = tokenEntry.pin1Token;
			}
			
			if (tokenEntry.pin2Token != null)
			{
				if (pin2Token != null)
					throw new RuntimeException("PIN 2 ambiguous: " + label);
				
				pin2Token = tokenEntry.pin2Token;
			}
			
			// The other entry's certificates are appended to this entry's list in place.
			certificates.addAll(tokenEntry.getCertificates());
		}
		
		return match;
	}
	
	public String toString()
	{
		return label;
	}


}
