/*
 * Holds details of one signature: id, signing time, signer certificate, an optional timestamp and
 * a validity flag. The constructor and setters are package-private, so only this package fills
 * these values, while the public getters derive display values from the certificate and timestamp.
 * The name getters fall back to "Unknown", and the country getter to null, instead of throwing.
 */
package lv.synerix.signable;

import java.security.cert.X509Certificate;
import java.util.Date;

import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds signature details.
 *
 */
public class SignatureInfo {
	private static final Logger logger = LogManager.getLogger( SignatureInfo.class );

	/**
	 * Signature id
	 */
	private String signatureId;

	private Date signingTime;

	/**
	 * Signer certificate
	 */
	private X509Certificate certificate;

	/**
	 * Signer timestamp
	 */
	private TimeStamp timeStamp;

	private boolean valid;

	SignatureInfo() {
	}

	public String getSignatureId() {
		return signatureId;
	}

	void setSignatureId( String signatureId ) {
		this.signatureId = signatureId;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	void setSigningTime( Date signingTime ) {
		this.signingTime = signingTime;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	void setCertificate( X509Certificate certificate ) {
		this.certificate = certificate;
	}

	/**
	 * Returns common name (CN) from certificate subject.
	 */
	public String getCertificateCommonName() {
		// Reads CN from the subject. Returns "Unknown" only when no certificate is set.
		return certificate != null
				? X509CertificateInfo.getCommonName( certificate.getSubjectX500Principal() )
				: "Unknown";
	}

	public boolean hasTimeStamp() {
		return timeStamp != null;
	}

	public Date getTimeStampTime() {
		// Null when no timestamp is attached, so callers should check hasTimeStamp first.
		return timeStamp != null ? timeStamp.getGenTime() : null;
	}

	public String getTimeStampSignerName() {
		// Any exception while reading the timestamp's signing certificate is logged and mapped to
		// "Unknown".
		try {
			return timeStamp != null && timeStamp.getSigningCertificate() != null
					? X509CertificateInfo.getCommonName( timeStamp.getSigningCertificate().getSubjectX500Principal() )
					: "Unknown";
		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return "Unknown";
		}
	}

	void setTimeStamp( TimeStamp timeStamp ) {
		this.timeStamp = timeStamp;
	}

	public boolean isValid() {
		return valid;
	}

	void setValid( boolean valid ) {
		this.valid = valid;
	}

	public String getCountryCode() {
		try {
			if ( certificate == null ) {
				return null;
			}
			// Reads the subject's "C" attribute and upper-cases it, so "lv" becomes "LV". A
			// subject without C gives null here, and the resulting NullPointerException is logged
			// and turned into a null result.
			return ( (String) X509CertificateInfo.getValues( certificate.getSubjectX500Principal() ).get( "C" ) ).toUpperCase();
		} catch ( Exception ex ) {
			logger.error( ex.getMessage(), ex );
			return null;
		}
	}

}
