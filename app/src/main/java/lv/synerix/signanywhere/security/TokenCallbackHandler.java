/*
 * Answers PIN and certificate-selection callbacks from the PKCS#11 token layer and the card
 * accessor, and builds the cryptographic material used for renewal. PIN requests go through
 * PinPrompt on the given stage. A refused prompt sets a cancelled flag that makes later requests
 * return null until resetCancelled is called. generateCertRequest produces a PEM PKCS#10 request
 * signed with the given private key. createSSLSocketFactory builds a client-authenticating socket
 * factory from the card keystore and picks the TLS protocol from the token's signature algorithms.
 */
package lv.synerix.signanywhere.security;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.Stage;

import javax.net.ssl.SSLSocketFactory;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCallback;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.eme.pkcs11.TokenProvider;
import lv.eparaksts.org.bouncycastle.v170.asn1.DEROctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERPrintableString;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.SubjectPublicKeyInfo;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX500NameUtil;
import lv.eparaksts.org.bouncycastle.v170.openssl.jcajce.JcaPEMWriter;
import lv.eparaksts.org.bouncycastle.v170.operator.ContentSigner;
import lv.eparaksts.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.eparaksts.org.bouncycastle.v170.pkcs.PKCS10CertificationRequest;
import lv.eparaksts.org.bouncycastle.v170.pkcs.PKCS10CertificationRequestBuilder;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.PinPrompt;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TokenCallbackHandler implements CryptoTokenCallback, CardAccessorCallback
{
	private static final Logger logger = LogManager.getLogger(TokenCallbackHandler.class);

	/**
	 * Runs once at class load, so TokenProvider.install has run before any handler is created.
	 */
	static
	{
		TokenProvider.install();
	}

	/**
	 * Passed to every PinPrompt.ask call, and also used as the lock that keeps concurrent PIN
	 * prompts to one at a time.
	 */
	private final Map<String, char[]> pins = new HashMap<>();

	private Stage stage;
	private boolean cancelled = false;

	public TokenCallbackHandler(Stage stage)
	{
		this.stage = stage;
	}

	@Override
	public char[] getUserPIN(CryptoTokenInfo info, long pukRetries, X509Certificate signedCertificate,
			boolean lastTry)
	{
		// Token callbacks go to the same prompt as card callbacks, using the serial and label from
		// the token info.
		return getCardPIN(info.getSerialNumber(), info.getLabel(), pukRetries, signedCertificate, lastTry);
	}

	@Override
	public char[] getCardPIN(final String serialNumber, final String label, long pukRetries,
			X509Certificate signedCertificate, boolean lastTry)
	{
		// Once cancelled, every later request returns null at once instead of prompting again.
		if (cancelled)
			return null;
		
		char[] pin;
		
		synchronized (pins)
		{
			pin = PinPrompt.ask(Localization.get("CryptoTokenHelper.0"), stage, serialNumber, label, pukRetries,
					signedCertificate, lastTry, false, pins);
		
			// A null PIN means the user refused the prompt, and the flag stays set until
			// resetCancelled.
			if (pin == null)
			{
				logger.debug("getCardPIN: taskCancelled");
				cancelled = true;
			}
		}

		return pin;
	}

	@Override
	public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certificates)
	{
		// Both selection callbacks return null and never choose a certificate.
		return null;
	}

	@Override
	public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certificates)
	{
		return null;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public void resetCancelled()
	{
		cancelled = false;
	}
	
	public String generateCertRequest(X509Certificate certificate, PrivateKey privateKey, String signatureAlgorithm,
			String comment) throws OperatorCreationException, IOException
	{
		// Subject and public key are copied from the existing certificate, so the request is for
		// the same key pair.
		X500Name subject = JcaX500NameUtil.getSubject(certificate);
		SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(certificate.getPublicKey()
				.getEncoded());

		PKCS10CertificationRequestBuilder p10Builder = new PKCS10CertificationRequestBuilder(subject,
				subjectPublicKeyInfo);
		// The comment is carried in the challengePassword attribute.
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(comment));

		List<Extension> extensions = new ArrayList<Extension>();

		// Document-signing certificates request nonRepudiation and any other certificate gets
		// digitalSignature; the extension is marked non-critical.
		int keyUsage = X509CertificateInfo.isDocumentSigningCertificate(certificate)
				? KeyUsage.nonRepudiation
				: KeyUsage.digitalSignature;
		extensions.add(new Extension(Extension.keyUsage, false, new DEROctetString(new KeyUsage(keyUsage))));

		Extensions xt = new Extensions(extensions.toArray(new Extension[0]));
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, xt);

		// The signer is built on the EME-PKCS#11 provider, so the signature is made through that
		// provider with the given private key.
		ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm)
				.setProvider("EME-PKCS#11").build(privateKey);

		PKCS10CertificationRequest certRequest = p10Builder.build(contentSigner);

		logger.debug("generateCertRequest: " + certRequest.getSubject());
		return toPem(certRequest);
	}


	public String toPem(Object object) throws IOException
	{
		StringWriter writer = new StringWriter();
		JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
		pemWriter.writeObject(object);
		// Closing flushes the buffered PEM text into the StringWriter; reading it before the close
		// could return incomplete output.
		pemWriter.close();
		return writer.toString();
	}

	public String resolveSSLProtocol(CryptoToken authToken)
	{
		Set<String> signatureAlgorithms = authToken.getSignatureAlgorithms();
		logger.debug("resolveSSLProtocol: signatureAlgorithms: " + signatureAlgorithms);

		// A token listing SHA512withRSA gets the generic TLS context. For example, a set holding
		// only SHA1withRSA and SHA256withRSA yields TLSv1.1.
		String sslProtocol = (signatureAlgorithms.contains("SHA512withRSA")) ? "TLS" : "TLSv1.1";
		logger.debug("resolveSSLProtocol: sslProtocol: " + sslProtocol);

		return sslProtocol;
	}

	public SSLSocketFactory createSSLSocketFactory(CryptoToken authToken, X509Certificate authCert)
	{
		try
		{
			String sslProtocol = resolveSSLProtocol(authToken);

			KeyStore.Builder ksBuilder = CardAccessor.getInstance(this).getKeyStoreBuilder();
			// The socket factory needs the alias under which the card keystore holds the
			// authentication certificate.
			String authCertAlias = ksBuilder.getKeyStore().getCertificateAlias(authCert);
			logger.debug("createSSLSocketFactory: authCertAlias: " + authCertAlias);

			return HttpClient.createSSLSocketFactory(ksBuilder, authCertAlias, sslProtocol);
		}
		catch (Throwable t)
		{
			// Any failure, checked or not, leaves the method as the original throwable without
			// wrapping.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast to T unchecked at run time, so a checked exception escapes
		// without a throws clause. The RuntimeException return type lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}


}
