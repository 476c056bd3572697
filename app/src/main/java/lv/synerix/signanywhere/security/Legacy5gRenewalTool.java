/*
 * Renews the authentication and signing certificates held on one PKCS#11 token. initialize finds
 * the token by the serial in the CertificateEntry, picks out both certificates, checks them and
 * reports whether renewed copies are already saved on disk. recertify builds certificate requests
 * with the token's keys and sends them, with the current certificates, over a TLS session
 * authenticated by the auth certificate. It saves the answers to disk and writes them onto the
 * token. recertifyStored skips the service and writes the saved files. initialize sets the token
 * and both certificates in fields, so it must succeed before either recertify method runs.
 */
package lv.synerix.signanywhere.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.eme.pkcs11.CryptoTokenPrivateKey;
import lv.eme.pkcs11.TokenManager;
import lv.eparaksts.org.bouncycastle.v170.util.io.pem.PemObject;
import lv.eparaksts.org.bouncycastle.v170.util.io.pem.PemReader;
import lv.eparaksts.util.Stream;
import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhereException;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Legacy5gRenewalTool {

	private static final Logger LOG = 
			LogManager.getLogger(Legacy5gRenewalTool.class);
	
	/**
	 * Passed unchanged as the last argument of both createCertRequest calls in recertify.
	 */
	private static final String keyPassword = "REPLACE_WITH_CHALLENGE_PASSWORD";

	/**
	 * Source of the token serial that findToken compares against each available token.
	 */
	private CertificateEntry certificateEntry;
	/**
	 * These three are set by initialize and stay null until then, so recertify, recertifyStored
	 * and createSession called first fail with a NullPointerException.
	 */
	private CryptoToken token = null;
	private CryptoTokenCertificate authCertificate = null;
	private CryptoTokenCertificate signCertificate = null;

	/**
	 * Filled from the auth certificate's subject in initialize; an attribute missing from the
	 * subject leaves its field null.
	 */
	protected String givenName;
	protected String surname;
	protected String serialNumber;
	
	public Legacy5gRenewalTool(CertificateEntry certEntry) {this.certificateEntry = certEntry;}
	
	/*
	 * finds the auth and signing certs on the token
	 * and checks if renewed certs exist already
	 */
	@SneakyThrows
	public RenewalState initialize(CryptoTokenHandler tokenHandler) {
		RenewalState state;
		// findToken throws instead of returning null, so a missing token ends initialize before
		// any certificate is examined.
		this.token = findToken();
		// look for auth cert and signing cert
		for (CryptoTokenCertificate certificate : (List<CryptoTokenCertificate>) (List) token.getCertificates()) {
			// Each certificate is tested as client authentication first, so one that qualifies for
			// both counts only as auth. If several match one kind, the last listed wins, because
			// later matches overwrite the field.
			X509Certificate X509Certificate = certificate.getCertificate();
			if(X509CertificateInfo.isClientAuthenticationCertificate(X509Certificate))
				this.authCertificate	= certificate;
			else if(X509CertificateInfo.isDocumentSigningCertificate(X509Certificate))
				this.signCertificate = 	certificate;
		}
		// exception if no auth cert
		if (authCertificate == null) 
			throw new SignAnywhereException(LocalizedStrings.getString("Legacy5gRenewalTool.0"), 1);
		
		// exception if auth cert not eligible
		if(!isEligibleCertificate(authCertificate.getCertificate()))
			throw new SignAnywhereException(LocalizedStrings.getString("Legacy5gRenewalTool.1"), 1);
		
		// exception if no signing cert
		if (signCertificate == null)
			throw new SignAnywhereException(LocalizedStrings.getString("Legacy5gRenewalTool.2"), 1);
		
		// exception if sign cert not eligible
		if(!isEligibleCertificate(signCertificate.getCertificate()))
			throw new SignAnywhereException(LocalizedStrings.getString("Legacy5gRenewalTool.3"), 1);
		
		
		// Personal details come from the auth certificate only, never from the signing
		// certificate.
		Map<String, String> subject = X509CertificateInfo.getValues(authCertificate.getCertificate().getSubjectX500Principal());
		givenName = subject.get("GIVENNAME");
		surname = subject.get("SURNAME");
		serialNumber = subject.get("SERIALNUMBER");

		// The file names depend only on each certificate's public key. Renewed certificates are
		// written for the same private keys, so the same paths are found before and after a
		// renewal.
		File authCertFile = certFile(authCertificate.getCertificate());
		File signCertFile = certFile(signCertificate.getCertificate());
		// renewed certs already stored on disk
		if (authCertFile.isFile() && signCertFile.isFile()) {
			// Both files must exist. With only one of them present, the service path is taken and
			// a fresh renewal is expected.
			state = RenewalState.CERTS_FOUND;
		} else {
			// check that the renewal service is reachable, throw if not
			try {
				// This session only proves that the service answers; it is then dropped, and
				// recertify opens its own. Any failure, including building the token-backed TLS
				// factory, is logged and rethrown as a localized SignAnywhereException.
				XraServiceClient session = createSession(tokenHandler);
				session.checkAlive();
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
				throw new SignAnywhereException(LocalizedStrings.getString("Legacy5gRenewalTool.4"), ex, 1);
			}
			state = RenewalState.INITIALIZED;
		}
		return state;
	}
	
	
	@SneakyThrows
	public boolean recertify(CryptoTokenHandler tokenHandler, String phone, String prefix, boolean phoneVerified, String email, boolean emailVerified) {
		// Both private keys are fetched through tokenHandler from the token found by initialize.
		CryptoTokenPrivateKey authKey = token.getPrivateKey(authCertificate, tokenHandler);
		CryptoTokenPrivateKey signKey = token.getPrivateKey(signCertificate, tokenHandler);
		
		File authCertFile = certFile(authCertificate.getCertificate());
		File signCertFile = certFile(signCertificate.getCertificate());
		
		// collect certificate requests
		String sigAlg = token.getSignatureAlgorithms().contains("SHA256withRSA") ?
				"SHA256withRSA" : "SHA1withRSA";
		LOG.debug("recertify: signatureAlgorithm: "+sigAlg);
		
 		// Both requests are signed with the same algorithm: SHA256withRSA if the token's algorithm
 		// list contains exactly that name, otherwise SHA1withRSA.
 		String authCertReq = tokenHandler.createCertRequest(authCertificate.getCertificate(), authKey, sigAlg,
				keyPassword);
		
		String signCertReq = tokenHandler.createCertRequest(signCertificate.getCertificate(), signKey, sigAlg,
				keyPassword);
		
		LOG.info("recertify: authCertSerial: "+StringUtilities.hex(authCertificate.getCertificate().getSerialNumber()));
		LOG.info("recertify: signCertSerial: "+StringUtilities.hex(signCertificate.getCertificate().getSerialNumber()));
		LOG.info("recertify: authCertRequest: "+authCertReq);
		LOG.info("recertify: signCertRequest: "+signCertReq);
		// get current certs in pem format
		String currAuthCert = tokenHandler.toPem(authCertificate.getCertificate());
		String currSignCert = tokenHandler.toPem(signCertificate.getCertificate());
		
		// create session and request the renewed certificates
		XraServiceClient session = createSession(tokenHandler);
		// The answer is read by position: index 0 is the renewed auth certificate and index 1 the
		// signing certificate, both as PEM text for parseCertificate. A shorter array ends the
		// call with ArrayIndexOutOfBoundsException.
		String[] certstrings = session.renewCertificates(authCertReq, currAuthCert, 
				signCertReq, currSignCert, phone, prefix, phoneVerified, email, emailVerified);
		
		String authCert = certstrings[0];
		String signCert = certstrings[1];

		LOG.info("recertify: authCert: "+authCert);
		LOG.info("recertify: signCert: "+signCert);
		
		// write certificates to disk
		try {
			// Saving happens before the token is touched. If writing to the token then fails,
			// initialize later finds both files and recertifyStored can retry without the service.
			// A failure here is only logged, and the token write still proceeds.
			Stream.writeTo(new ByteArrayInputStream(authCert.getBytes("UTF-8")), authCertFile);
			Stream.writeTo(new ByteArrayInputStream(signCert.getBytes("UTF-8")), signCertFile);
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
		
		// Returns true or throws, since writeCertificates has no path that returns false.
		return writeCertificates(tokenHandler, authKey,signKey, authCert, signCert);
	}


	@SneakyThrows
	public boolean recertifyStored(CryptoTokenHandler tokenHandler) {
		// read previously stored certs
		File authCertFile = certFile(authCertificate.getCertificate());
		File signCertFile = certFile(signCertificate.getCertificate());
		// Read as UTF-8, matching how recertify saved them. This path expects the files that
		// initialize reported as CERTS_FOUND.
		String authCert = new String(Stream.readFile(authCertFile),"UTF-8");
		String signCert = new String(Stream.readFile(signCertFile)	, "UTF-8");
		
		CryptoTokenPrivateKey authKey = token.getPrivateKey(authCertificate, tokenHandler);
		CryptoTokenPrivateKey signKey = token.getPrivateKey(signCertificate, tokenHandler);
		return writeCertificates(tokenHandler, authKey,signKey, authCert, signCert);
	}
	
	/**
	 * Parses both PEM strings before touching the token, so a malformed signing certificate stops
	 * the call before the auth key is recertified. The auth key is then recertified before the
	 * signing key, so a failure on the second leaves the first already replaced. Returns true
	 * whenever it completes.
	 */
	private boolean writeCertificates(CryptoTokenHandler tokenHandler, CryptoTokenPrivateKey authKey, CryptoTokenPrivateKey signKey, String authCert, String signCert) {
		// parse certs
		X509Certificate authx509 = parseCertificate(authCert);
		X509Certificate signx509 = parseCertificate(signCert);
		
		LOG.debug("writeCertificates: auth: "+authx509.getSubjectX500Principal());
		LOG.debug("writeCertificates: sign: "+signx509.getSubjectX500Principal());
		// recertify token auth
		LOG.debug("writeCertificates: recertify authKey...");
		token.recertify(authKey,authx509);
		
		// recertify token sign
		LOG.debug("writeCertificates: recertify signKey...");
		token.recertify(signKey,signx509);
		LOG.debug("writeCertificates: completed");
		return true;
	}


	@SneakyThrows
	private X509Certificate parseCertificate(String certStr) {
		X509Certificate certificate = null;
		// Only the first PEM object in the string is read. Text with no PEM block yields null and
		// the "Invalid CER" exception; otherwise the DER content is decoded by
		// CertValidator.parse.
		PemReader pemreader = new PemReader(new StringReader(certStr));
		PemObject pem = pemreader.readPemObject();
		pemreader.close();
		if(pem!=null) {
			byte[] der = pem.getContent();
			certificate = CertValidator.parse(der);
		} else throw new RuntimeException("Invalid CER");
		
		return certificate;
	}

	// client of the renewal service, authenticated with the token's auth certificate
	public XraServiceClient createSession(CryptoTokenHandler tokenHandler) {
		XraServiceClient client = new XraServiceClient();
		// The TLS socket factory is built from the token and the auth certificate, so the client
		// authenticates to the service with that certificate.
		client.setSslSocketFactory(tokenHandler.createSSLSocketFactory(token, authCertificate.getCertificate()));
		return client;
	}
	
	private CryptoToken findToken() {
		// The token list is queried afresh on each call. The first token whose serial equals the
		// entry's is used, and no match raises "token missing".
		for(CryptoToken aToken: (List<CryptoToken>) (List) TokenManager.getInstance().getAvailableTokens(true)) {
			if (aToken.getTokenSerial().equals(certificateEntry.getTokenSerial())) {
				return aToken;
			}
		}
		throw new RuntimeException("token missing");
	}


	private File certFile(X509Certificate certificate) {
		// The file name is the hex form of the 20-byte SHA-1 digest of the encoded public key,
		// followed by .cer, inside the certs folder of the application directory.
		byte[] digest=DigestGenerator.digest(certificate.getPublicKey().getEncoded(), "SHA-1");
		String hashedId = StringUtilities.hex(digest);
		File certsDir = new File(AppDirectories.getAppDir(true), "certs");
		// Creates the folder on each call if it is absent, so the later write in recertify has a
		// parent directory.
		certsDir.mkdirs();
		File certFile = new File(certsDir,hashedId + ".cer");
		LOG.debug("getCertFile: "+certFile.getAbsolutePath());
		return certFile;
	}
	
	/**
	 * A certificate qualifies only when its subject has a SERIALNUMBER that does not start with
	 * "PNO" in any letter case, and its issuer CN equals one of the two names below, ignoring
	 * case. For example, serial "pnoLV-1" fails whatever the issuer, and a missing serial or
	 * issuer CN returns false.
	 */
	public static boolean isEligibleCertificate(X509Certificate certificate) {
		String serialNumber = (String) X509CertificateInfo.getValues(certificate.getSubjectX500Principal()).get("SERIALNUMBER");
		if(serialNumber!=null && !serialNumber.toUpperCase().startsWith("PNO")) {
			String issuer = (String) X509CertificateInfo.getValues(certificate.getIssuerX500Principal()).get("CN");
			if("E-ME SI (CA1)".equalsIgnoreCase(issuer))
				return true;
			else if("eParaksts CA".equalsIgnoreCase(issuer))
				return true;
		}
		return false;
	}
	
}
