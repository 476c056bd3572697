/*
 * Stand-in tool for trying the program, written for this project from the callers of the EDOC 1.x
 * stand-in (lv.pasts.eme.edoc): makes an EDOC 1.x container holding the given files and, with
 * -sign, one basic (level 1) signature by a throw-away self-signed RSA key.
 * Usage: java standin.MakeEdoc [-sign] out.edoc file...
 */
package standin;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCSignatureCallback;
import lv.pasts.eme.edoc.EDOCSignatureContext;
import lv.pasts.eme.edoc.SignatureType;
import lv.pasts.eme.edoc.SignatureTypeList;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;

public final class MakeEdoc {

	private MakeEdoc() {
	}

	public static void main(String[] args) throws Exception {
		boolean sign = args.length > 0 && "-sign".equals(args[0]);
		int first = sign ? 1 : 0;
		if (args.length < first + 2) {
			System.err.println("usage: MakeEdoc [-sign] out.edoc file...");
			System.exit(2);
		}
		List<File> files = new ArrayList<>();
		for (int i = first + 1; i < args.length; i++) {
			files.add(new File(args[i]));
		}
		make(new File(args[first]), sign, files);
	}

	/** Writes an EDOC 1.02 container with the files, signed once when sign is set. */
	public static void make(File out, boolean sign, List<File> files) throws Exception {
		EDOC edoc = EDOCBuilder.newEDOC("1.02");
		try {
			for (File file : files) {
				edoc.addFile(file);
			}
			if (sign) {
				edoc.addSignature(new EDOCSignatureContext(new SelfSignedKey(), new BasicSignature()));
			}
			edoc.saveTo(out);
		} finally {
			edoc.close();
		}
	}

	/** Chooses the basic signature level and confirms. */
	static final class BasicSignature implements EDOCSignatureCallback {
		@Override
		public void signatureProgress() {
		}

		@Override
		public SignatureType selectSignatureType(SignatureTypeList typeList) {
			SignatureType type = typeList.getSignatureTypes()[0];
			type.setSignatureLevel(1);
			return type;
		}

		@Override
		public boolean confirmSignature(SignatureType type, X509Certificate signer, X509Certificate tsa) {
			return true;
		}
	}

	/** One RSA key with a self-signed certificate, under the alias "test". */
	static final class SelfSignedKey implements KeyAccessor {
		private static final String ALIAS = "test";
		private final KeyPair keys;
		private final X509Certificate certificate;

		SelfSignedKey() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			X500Principal name = new X500Principal("CN=Test Signer, O=Test, C=LV");
			long now = System.currentTimeMillis();
			certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L * 365), name,
					keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}

		@Override
		public boolean containsAlias(String alias) {
			return ALIAS.equals(alias);
		}

		@Override
		public X509Certificate getCertificate(String alias) {
			return containsAlias(alias) ? certificate : null;
		}

		@Override
		public CertificateEntry[] getClientAuthenticationCertificateEntries() {
			return new CertificateEntry[0];
		}

		@Override
		public CertificateEntry[] getDocumentSigningCertificateEntries() {
			return new CertificateEntry[] { new CertificateEntry(ALIAS, certificate) };
		}

		@Override
		public KeyStore.Builder getKeyStoreBuilder(String alias) {
			return null;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return containsAlias(alias) ? keys.getPrivate() : null;
		}

		@Override
		public String selectClientAuthenticationCertificate() {
			return null;
		}

		@Override
		public String selectDocumentSigningCertificate() {
			return ALIAS;
		}

		@Override
		public byte[] signData(byte[] data, String alias) {
			throw new UnsupportedOperationException("signs through getPrivateKey");
		}
	}
}
