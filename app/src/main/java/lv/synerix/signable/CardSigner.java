/*
 * Wraps a KeyAccessor to select, check and use a document signing certificate and a client
 * authentication certificate, and to fetch time stamps over TLS. Callers first run initialize or
 * doInitialize, which stores the aliases and certificates that signData, getSignatureAlgorithms,
 * getTimeStampDigestAlgorithm and requestTimeStamp then read. When the accessor is a
 * TxKeyAccessor, signing and time-stamp requests go to it, and no authentication certificate is
 * selected. Certificate paths are validated against the TrustStore instance, and the signing
 * certificate's status is also checked unless its subject country is EE.
 */
package lv.synerix.signable;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;
import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenStore;
import lv.eparaksts.conf.ConfigManager;
import lv.synerix.signanywhere.flow.TxKeyAccessor;
import lv.synerix.signanywhere.security.CertificateUtils;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CardSigner {

	private final static Logger logger = LogManager.getLogger(CardSigner.class);

	protected final KeyAccessor accessor;
	/**
	 * Set only after every requested step in doInitialize succeeds; a cancelled or failed run
	 * leaves it false, so the next call starts over.
	 */
	private boolean initialized;
	private String signingAlias;
	private X509Certificate signingCertificate;
	private String authAlias;
	private X509Certificate authCertificate;
	/**
	 * Read by PdfSignableDocument to skip the token capability check and keep the SHA-256 RSA
	 * method.
	 */
	private boolean legacyAlgorithms = false;
	private boolean interactive = false;
	
	public CardSigner(KeyAccessor accessor) {
		this.accessor = accessor;
	}
	
	public boolean isLegacyAlgorithms() {
		return legacyAlgorithms;
	}
	
	public void setLegacyAlgorithms(boolean legacyAlgorithms) {
		this.legacyAlgorithms = legacyAlgorithms;
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public String getSigningAlias() {
		return signingAlias;
	}
	
	public X509Certificate getSigningCertificate() {
		return signingCertificate;
	}
	
	public String getAuthAlias() {
		return authAlias;
	}
	
	public X509Certificate getAuthCertificate() {
		return authCertificate;
	}
	
	public Set<String> getSignatureAlgorithms() {
		return getSignatureAlgorithms(signingAlias);
	}
	
	/**
	 * Asks the token store for the algorithm names reported by the token behind the alias. The
	 * result is null when the accessor is not a CardAccessor, when the token is missing or when
	 * the lookup throws, and callers treat null as unknown.
	 */
	public Set<String> getSignatureAlgorithms(String alias) {
		try {
			if (accessor instanceof CardAccessor) {
				CryptoToken cryptoToken = CryptoTokenStore.getInstance().getToken(alias);
				return cryptoToken != null ? cryptoToken.getSignatureAlgorithms() : null;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Uses the alias chosen by doInitialize, so initialization with signing enabled must have
	 * succeeded first.
	 */
	public byte[] signData(byte[] data, String algorithm) {
		return computeSignature(signingAlias, data, algorithm);
	}
	
	@SneakyThrows
	public byte[] computeSignature(String certAlias, byte[] data, String algorithm) {
		logger.debug("getSignature: " + algorithm);
		// A TxKeyAccessor produces the signature itself, so no private key is fetched and
		// certAlias is ignored on this path.
		if (accessor instanceof TxKeyAccessor) {
			return ((TxKeyAccessor)accessor).prepareSignature(data, algorithm);
		}
		final PrivateKey privateKey = accessor.getPrivateKey(certAlias);
		if (privateKey == null) {
			throw new SignableDocException("The signing key could not be accessed!");
		}
		// The algorithm is a JCA name such as SHA256withRSA; an unknown name throws
		// NoSuchAlgorithmException, which @SneakyThrows passes on undeclared.
		Signature signUtil = Signature.getInstance(algorithm);
		signUtil.initSign(privateKey);
		signUtil.update(data);
		return signUtil.sign();
	}
	
	public String getTimeStampDigestAlgorithm() {
		// The responder URL comes from the authentication certificate, and a property named
		// tsp.responder.alg. followed by that URL can override the digest; for example, a value of
		// SHA-1 is returned as is. An empty value, a missing certificate or any error gives
		// SHA-256.
		if (authCertificate != null) {
			try {
				String responderURL = TimeStampGenerator.getTimeStampResponderURL(authCertificate);
				String timeStampDigestAlgorithm = ConfigManager.getProperty(
						"tsp.responder.alg." + responderURL, null);
				if ((timeStampDigestAlgorithm == null) || (timeStampDigestAlgorithm.length() == 0)) {
					timeStampDigestAlgorithm = "SHA-256";
				} else {
					logger.debug("getTimeStampDigestAlgorithm: use " + timeStampDigestAlgorithm +
							" for " + responderURL);
				}
				return timeStampDigestAlgorithm;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return "SHA-256";
	}

	public TimeStamp requestTimeStamp(String digestAlgorithm, byte[] digest, boolean withAuthHeaders) {
		logger.debug("requestTimeStamp: digest: " + StringUtilities.hex(digest));
		// Only the exact name SHA-1 selects the SHA-1 constant; any other name, null included,
		// maps to SHA-256.
		String _digestAlgorithm = TimeStampGenerator.DIGEST_ALGORITHM_SHA256;
		if ("SHA-1".equals(digestAlgorithm)) {
			_digestAlgorithm = TimeStampGenerator.DIGEST_ALGORITHM_SHA1;
		}

		if (accessor instanceof TxKeyAccessor) {
			return ((TxKeyAccessor)accessor).requestTimeStamp(_digestAlgorithm, digest);
		}
		
		// Needs the authentication certificate and alias from doInitialize with initAuthentication
		// set, because they supply both the responder URL and the TLS client key.
		String timeStampUrl = TimeStampGenerator.getTimeStampResponderURL(authCertificate);
		String tlsProtocol = null;
		if ((authCertificate.getPublicKey() instanceof RSAKey) &&
				timeStampUrl.matches(".*tsa.*eparaksts.lv.*")) {
			// TLS 1.2 but not 1.3 for RSA keys
			tlsProtocol = "TLSv1.2";
		}
		
		SSLSocketFactory sslFactory = HttpClient.createSSLSocketFactory(
				accessor.getKeyStoreBuilder(authAlias), authAlias, tlsProtocol);
		// The flag only decides whether the extra request headers are sent.
		return TimeStampGenerator.requestTimeStamp(_digestAlgorithm, digest, timeStampUrl,
				sslFactory, withAuthHeaders ? getRequestHeaders(authCertificate) : null);
	}
	
	public boolean initialize(boolean checkAuthentication) {
		return doInitialize(true, checkAuthentication);
	}
	
	@SneakyThrows
	public boolean doInitialize(boolean initSigning, boolean initAuthentication) {
		// The instance lock stops two threads from running certificate selection at once. Once
		// initialized, any call returns true immediately whatever its flags, so a signer first set
		// up without authentication gains no authentication certificate later.
		synchronized (this) {
			if (this.initialized) {
				return true;
			}
			try {
				TrustStore trustStore = TrustStore.getInstance(true);
				CertValidator validator = new CertValidator(trustStore);
				
				if (initSigning) {
					this.signingAlias = accessor.selectDocumentSigningCertificate();
					// A null alias or certificate returns false without throwing; fields assigned
					// so far keep their values and initialized stays false.
					if (this.signingAlias == null) {
						logger.debug("init: signing certificate alias is NULL, cancelling");
						return false;
					}

					this.signingCertificate = accessor.getCertificate(this.signingAlias);
					if (this.signingCertificate == null) {
						logger.debug("init: signing certificate is NULL, cancelling");
						return false;
					}
					// A certificate whose usage is not document signing is rejected; otherwise its
					// chain is validated at the current time and then its status is checked.
					if (!X509CertificateInfo.isDocumentSigningCertificate(this.signingCertificate)) {
						throw new SignableDocException("Returned alias does not represent the document signing " + 
								"certificate: " + this.signingAlias);
					}

					validator.validateCertificatePath(trustStore.generateCertificatePath(this.signingCertificate, false),
							new Date(), false, false);
					checkDocumentSigningCertificate(this.signingCertificate, trustStore);
				}

				if (initAuthentication) {
					// TxKeyAccessor sessions skip this block, because requestTimeStamp hands them
					// off before the authentication certificate is used.
					if (!(accessor instanceof TxKeyAccessor)) {
						this.authAlias = accessor.selectClientAuthenticationCertificate();
						if (this.authAlias == null) {
							logger.debug("init: authentication certificate alias is NULL, cancelling");
							return false;
						}

						this.authCertificate = accessor.getCertificate(this.authAlias);
						if (this.authCertificate == null) {
							logger.debug("init: authentication certificate is NULL, cancelling");
							return false;
						}
						if (!X509CertificateInfo.isClientAuthenticationCertificate(this.authCertificate)) {
							throw new SignableDocException("Returned alias does not represent the client " + 
								"authentication certificate: " + this.authAlias);
						}

						validator.validateCertificatePath(trustStore.generateCertificatePath(this.authCertificate, false),
								new Date(), false, false);
					}
				}

				this.initialized = true;
			} catch (Exception e) {
				// Every failure, including the SignableDocException thrown above, is logged and
				// rethrown through SignableDocException.wrap.
				logger.error(e.getMessage(), e);
				throw SignableDocException.wrap(e);
			}
			return this.initialized;
		}
	}

	/**
	 * Country EE, compared case-insensitively, skips the status check; if reading the subject
	 * fails, the error is logged and the status check still runs.
	 */
	static void checkDocumentSigningCertificate(X509Certificate certificate, TrustStore trustStore) {
		try {
			X500Principal subject = certificate.getSubjectX500Principal();
			Map<String, String> subValues = X509CertificateInfo.getValues(subject);
			String country = subValues.get("C");
			if ("EE".equalsIgnoreCase(country)) {
				logger.debug("checkDocumentSigningCertificateValidity: skip certificate: " + country);
				return;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// validate certificate status
		CertificateUtils.validateStatus(trustStore, certificate, new Date());
	}

	// Extra HTTP headers for the time-stamp request, chosen by the certificate's country
	@SneakyThrows
	static Map<String, String> getRequestHeaders(X509Certificate cert) {
		// Null is returned for a null certificate and for certificates matching neither branch,
		// meaning no extra headers are sent.
		if (cert == null) {
			return null;
		}
		Map<String, String> headers = null;
		X500Principal ss = cert.getSubjectX500Principal();
		Map<String, String> subValues = X509CertificateInfo.getValues(ss);
		String country = subValues.get("C");
		// This country match is case-sensitive. The token is the uppercase hex SHA-1 of the
		// certificate's uppercase hex SHA-1 fingerprint with the literal suffix appended, encoded
		// as UTF-8.
		if ("EE".equals(country) || "LT".equals(country)) {
			String fingerPrint = StringUtilities.hex(DigestGenerator.digestSHA1(cert.getEncoded())).toUpperCase();
			String authToken = StringUtilities.hex(
					DigestGenerator.digestSHA1((fingerPrint + "eParaksts").getBytes("UTF-8"))).toUpperCase();
			logger.debug("authToken: " + authToken);
			headers = new HashMap<>();
			headers.put("auth-token", authToken);
		} else {
			// Other certificates send the DER encoding as a single Base64 line, but only when the
			// responder URL ends with :9207; removing CRLF undoes the MIME encoder's 76-character
			// line wrapping, and any error leaves headers null.
			try {
				String responderURL = TimeStampGenerator.getTimeStampResponderURL(cert);
				if ((responderURL != null) && (responderURL.toLowerCase().endsWith(":9207"))) {
					headers = new HashMap<>();
					headers.put("X-Client-Cert", Base64.getMimeEncoder().encodeToString(cert.getEncoded()).
						replaceAll("\r\n", ""));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return headers;
	}
	
}
