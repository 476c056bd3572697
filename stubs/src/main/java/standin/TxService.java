// Stand-in for the remote signing service, written for this project from its callers: TxApiClient,
// TxKeyAccessor, TxBrowserDialog and TokenSigningForm (the authorize page with its login, the token
// endpoint, the user account with its sign identities, server raw batch signing, device raw signing,
// logout, the mobile-eID card login answer) and CardSigner's time-stamp request through the service.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERNull;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERSequence;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.RDN;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.style.BCStyle;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.BasicConstraints;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DigestInfo;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.ExtendedKeyUsage;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.KeyPurposeId;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.eparaksts.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampRequest;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampResponseGenerator;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;

/**
 * A remote signing service on https://127.0.0.1:port for one account. Its TLS certificate and the
 * account's sign identities are issued at start by the test CA of stubs/make-test-card.sh (the
 * folder &lt;dir&gt;/ca: ca.cer, ca.key), entered in its database (index.txt) so that standin.PkiServer
 * answers OCSP for them, with the CRL and OCSP addresses of the card's certificate (ca/sign.pem);
 * their keys stay here and sign for real. Time-stamps are signed by the CA's time-stamping unit
 * (ca/tsa.p12). It writes ca/tx-trust.p12 (password changeit), a trust store with the CA for the
 * program's browser window (-Djavax.net.ssl.trustStore).
 *
 * <pre>
 * TxService &lt;dir&gt;/ca [port] [name=value ...]
 *   user=tester password=test1234   the login of the mobile-ID form
 *   person=&lt;cert&gt;                   takes the account's name and serial number from this certificate
 *                                    (default: the test card's ca/auth.pem), so the card logs in to it
 *   seals=2                          how many e-seal identities the account has
 *   device.delay=3                   seconds until the device approves a signing; -1: never (see /device)
 *   device.timeout=120               seconds until an unapproved device signing is gone (410)
 *   code.lifetime=60                 seconds an authorization code can be exchanged
 * </pre>
 * It prints the value for the program's txHost setting and the time-stamp URL for tsp.responder.url.
 */
public final class TxService {

	static final String AS = "/trustedx-authserver/oauth/eparaksts-as";
	static final String IDP = "/trustedx-authserver/eparaksts-idp";
	static final String RES = "/trustedx-resources";
	public static final String TSA = "/trustedx-tsa";
	static final String FLOW_MOBILEID = "urn:eparaksts:authentication:flow:mobileid";
	static final String FLOW_SC_PLUGIN = "urn:eparaksts:authentication:flow:sc_plugin";
	static final String FLOW_MOBILE_EID = "urn:eparaksts:authentication:flow:mobile-eid";
	static final String USE_SERVER = "urn:safelayer:eidas:sign:identity:use:server";
	static final String USE_DEVICE = "urn:safelayer:eidas:sign:identity:use:device";
	static final String SCPLUGIN = "lv.synerix.trustedx.scplugin.";
	/** The most digests one batch request may hold. */
	static final int MAX_BATCH = 50;

	private final SecureRandom random = new SecureRandom();
	private final X509Certificate caCert;
	private final PrivateKey caKey;
	private final Properties options;
	private final File caDir;
	private final X509Certificate template;
	private final HttpsServer server;
	private final Account account;
	private final Identity tsaIdentity;
	private final Map<String, AuthRequest> requests = new ConcurrentHashMap<>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
	private final Map<String, DeviceSigning> deviceSignings = new ConcurrentHashMap<>();

	/** A sign identity: a key of this service and its certificate. */
	static final class Identity {
		final String id;
		final List<String> labels;
		final PrivateKey key;
		final X509Certificate cert;

		Identity(String id, List<String> labels, PrivateKey key, X509Certificate cert) {
			this.id = id;
			this.labels = labels;
			this.key = key;
			this.cert = cert;
		}
	}

	static final class Account {
		String id;
		String name;
		String givenName;
		String familyName;
		String serialNumber;
		String user;
		String password;
		final List<Identity> identities = new ArrayList<>();
	}

	/** An authorize request waiting for the user on the login page. */
	static final class AuthRequest {
		Map<String, String> query;
		byte[] challenge;
	}

	/** What a code, then a token, lets its holder do. */
	static final class Grant {
		final AuthRequest request;
		final String acr;
		final long expires;

		Grant(AuthRequest request, String acr, long expires) {
			this.request = request;
			this.acr = acr;
			this.expires = expires;
		}

		boolean hasScope(String scope) {
			String s = request.query.get("scope");
			return s != null && Arrays.asList(s.split(" ")).contains(scope);
		}
	}

	static final class DeviceSigning {
		final String id;
		final Identity identity;
		final byte[] digest;
		final String code;
		final long created = System.currentTimeMillis();
		volatile byte[] signature;
		volatile boolean declined;

		DeviceSigning(String id, Identity identity, byte[] digest, String code) {
			this.id = id;
			this.identity = identity;
			this.digest = digest;
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: TxService <dir>/ca [port] [name=value ...]");
			System.exit(2);
		}
		int port = 0;
		Properties options = new Properties();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				options.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		TxService service = start(new File(args[0]), port, options);
		System.out.println("remote signing service on https://" + service.getHost());
		System.out.println("  program preference txHost=" + service.getHost());
		System.out.println("  browser trust: JDK_JAVA_OPTIONS=\"-Djavax.net.ssl.trustStore="
				+ new File(service.caDir, "tx-trust.p12").getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=changeit\"");
		System.out.println("  time-stamps through the service: tsp.responder.url=" + service.getTimeStampUrl());
		System.out.println("  mobile-ID login: " + service.account.user + " / " + service.account.password);
		System.out.println("  device approvals: https://" + service.getHost() + "/device");
	}

	/** Issues the certificates and starts listening on 127.0.0.1 (port 0: a free one). */
	public static TxService start(File caDir, int port, Properties options) throws Exception {
		return new TxService(caDir, port, options);
	}

	private TxService(File caDir, int port, Properties options) throws Exception {
		this.caDir = caDir;
		this.caCert = readCert(new File(caDir, "ca.cer").getPath());
		String pem = new String(Files.readAllBytes(new File(caDir, "ca.key").toPath()), StandardCharsets.US_ASCII);
		this.caKey = KeyFactory.getInstance(caCert.getPublicKey().getAlgorithm()).generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		this.options = options;
		this.template = readCert(new File(caDir, "sign.pem").getPath());
		KeyStore tsa = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(caDir, "tsa.p12"))) {
			tsa.load(in, "tsa".toCharArray());
		}
		this.tsaIdentity = new Identity("tsa", List.of(), (PrivateKey) tsa.getKey("tsa", "tsa".toCharArray()),
				(X509Certificate) tsa.getCertificate("tsa"));
		this.account = makeAccount();
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("test-ca", caCert);
		try (OutputStream out = new FileOutputStream(new File(caDir, "tx-trust.p12"))) {
			trust.store(out, "changeit".toCharArray());
		}

		KeyPair tlsKeys = newKeys();
		X509Certificate tlsCert = issue(new X500Name("CN=127.0.0.1"), tlsKeys.getPublic(),
				KeyUsage.digitalSignature | KeyUsage.keyEncipherment, KeyPurposeId.id_kp_serverAuth, false, true);
		KeyStore tls = KeyStore.getInstance("PKCS12");
		tls.load(null, null);
		tls.setKeyEntry("tls", tlsKeys.getPrivate(), new char[0], new java.security.cert.Certificate[] {tlsCert, caCert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, new char[0]);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "tx-service");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	/** host:port, the value of the program's txHost setting. */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String getTimeStampUrl() {
		return "https://" + getHost() + TSA;
	}

	public void stop() {
		server.stop(0);
	}

	private Account makeAccount() throws Exception {
		Account a = new Account();
		a.user = options.getProperty("user", "tester");
		a.password = options.getProperty("password", "test1234");
		a.givenName = "TESTS";
		a.familyName = "TESTERS";
		a.serialNumber = "PNOLV-010101-10000";
		String person = options.getProperty("person", new File(caDir, "auth.pem").getPath());
		if (new File(person).isFile()) {
			Map<String, String> rdns = rdns(readCert(person));
			a.givenName = rdns.getOrDefault("GIVENNAME", a.givenName);
			a.familyName = rdns.getOrDefault("SURNAME", a.familyName);
			a.serialNumber = rdns.getOrDefault("SERIALNUMBER", a.serialNumber);
		}
		a.name = a.givenName + " " + a.familyName;
		a.id = "urn:test:user:" + a.serialNumber;
		person = "CN=" + a.name + ",GIVENNAME=" + a.givenName + ",SURNAME=" + a.familyName
				+ ",SERIALNUMBER=" + a.serialNumber + ",C=LV";
		a.identities.add(identity("serverid-sign", person, true, false, "serverid", "x509:keyUsage:contentCommitment"));
		a.identities.add(identity("mobileid-auth", person, false, false, "mobileid", "x509:keyUsage:digitalSignature"));
		a.identities.add(identity("eid-sign", person, true, false, "eid", "x509:keyUsage:contentCommitment"));
		a.identities.add(identity("eid-auth", person, false, false, "eid", "x509:keyUsage:digitalSignature"));
		int seals = Integer.parseInt(options.getProperty("seals", "2"));
		for (int i = 1; i <= seals; i++) {
			String org = "Test Organisation " + i;
			a.identities.add(identity("qsealc-" + i, "CN=" + org + " e-seal,O=" + org + ",2.5.4.97=NTRLV-4000000000" + i + ",C=LV",
					true, true, "qsealc", "x509:keyUsage:contentCommitment", "eZīmogs: " + org));
		}
		return a;
	}

	private Identity identity(String id, String subject, boolean signing, boolean seal, String... labels)
			throws Exception {
		KeyPair keys = newKeys();
		X509Certificate cert = issue(new X500Name(subject), keys.getPublic(),
				signing ? KeyUsage.nonRepudiation : KeyUsage.digitalSignature,
				signing ? null : KeyPurposeId.id_kp_clientAuth, seal, false);
		return new Identity(id, List.of(labels), keys.getPrivate(), cert);
	}

	private KeyPair newKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048, random);
		return gen.generateKeyPair();
	}

	private X509Certificate issue(X500Name subject, PublicKey key, int keyUsage, KeyPurposeId eku, boolean seal,
			boolean loopback) throws Exception {
		long now = System.currentTimeMillis();
		Date notAfter = new Date(Math.min(now + 365L * 24 * 3600 * 1000, caCert.getNotAfter().getTime()));
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new JcaX509CertificateHolder(caCert).getSubject(),
				new BigInteger(64, random), new Date(now - 3600_000L), notAfter, subject, key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (eku != null) {
			b.addExtension(Extension.extendedKeyUsage, eku == KeyPurposeId.id_kp_timeStamping,
					new ExtendedKeyUsage(eku));
		}
		if (seal) {
			// QcCompliance and QcType e-seal
			b.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
					new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.1")),
					new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.6"),
							new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.6.2")))}));
		}
		if (loopback) {
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
					new GeneralName(GeneralName.dNSName, "localhost")}));
		}
		{
			X509CertificateHolder t = new JcaX509CertificateHolder(template);
			for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[] {Extension.cRLDistributionPoints,
					Extension.authorityInfoAccess}) {
				if (t.getExtension(oid) != null) {
					b.addExtension(t.getExtension(oid));
				}
			}
		}
		String alg = "EC".equals(caKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder(alg).build(caKey)));
		record(cert);
		return cert;
	}

	/** Enters the certificate in the CA's openssl database, as "openssl ca" does when it issues one. */
	private void record(X509Certificate cert) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String serial = cert.getSerialNumber().toString(16).toUpperCase();
		if (serial.length() % 2 != 0) {
			serial = "0" + serial;
		}
		StringBuilder subject = new StringBuilder();
		for (RDN rdn : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs()) {
			subject.append('/').append(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()) != null
					? BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()) : rdn.getFirst().getType().getId())
					.append('=').append(rdn.getFirst().getValue());
		}
		String line = "V\t" + f.format(cert.getNotAfter()) + "\t\t" + serial + "\tunknown\t" + subject + "\n";
		synchronized (TxService.class) {
			Files.write(new File(caDir, "index.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.equals(AS)) {
				authorizePage(ex);
			} else if (path.equals(AS + "/login") && method.equals("POST")) {
				login(ex);
			} else if (path.equals(AS + "/mobile-eid")) {
				mobileEidStart(ex);
			} else if (path.equals(IDP + "/scplugin") && method.equals("POST")) {
				mobileEidAnswer(ex);
			} else if (path.equals(AS + "/token") && method.equals("POST")) {
				token(ex);
			} else if (path.equals(IDP + "/logout")) {
				redirect(ex, query(ex.getRequestURI().getRawQuery()).get("redirect_uri"));
			} else if (path.startsWith(RES + "/")) {
				resource(ex, path.substring(RES.length()), method);
			} else if (path.equals(TSA) && method.equals("POST")) {
				timeStamp(ex);
			} else if (path.equals("/device")) {
				devicePage(ex);
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, error("server_error", String.valueOf(e.getMessage())));
		} finally {
			ex.close();
		}
	}

	/** The authorize request: checks it and shows the login (and, for signing, the consent) page. */
	private void authorizePage(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String redirectUri = q.get("redirect_uri");
		if (q.get("client_id") == null || redirectUri == null || !"code".equals(q.get("response_type"))) {
			send(ex, 400, "text/html", page("Error", "<p>Invalid authorization request.</p>"));
			return;
		}
		AuthRequest r = new AuthRequest();
		r.query = q;
		String id = newId();
		requests.put(id, r);
		List<String> flows = flows(q);
		StringBuilder body = new StringBuilder();
		String identityId = q.get("sign_identity_id");
		if (identityId != null) {
			Identity identity = find(identityId);
			body.append("<p id='consent'>Sign with <b>").append(html(identity != null
					? String.join(", ", identity.labels) : identityId)).append("</b>: the documents of digest summary <code>")
					.append(html(q.get("digests_summary"))).append("</code>.</p>");
		}
		body.append("<form id='login' method='post' action='").append(AS).append("/login'>")
				.append("<input type='hidden' name='req' value='").append(id).append("'>");
		if (flows.contains(FLOW_MOBILEID) || flows.contains(FLOW_MOBILE_EID)) {
			body.append("<p>User <input id='user' name='user' value='").append(html(q.getOrDefault("login_hint", "")))
					.append("'></p>")
					.append("<p>Password <input id='password' type='password' name='password'></p>")
					.append("<p><button id='submit' name='action' value='login'>")
					.append(identityId != null ? "Sign" : "Log in").append("</button> ");
		} else {
			body.append("<p>");
		}
		body.append("<button id='cancel' name='action' value='cancel'>Cancel</button></p></form>");
		if (flows.contains(FLOW_MOBILE_EID) || flows.contains(FLOW_SC_PLUGIN)) {
			body.append("<p><a id='card' href='").append(AS).append("/mobile-eid?req=").append(id)
					.append("'>Log in with the eID card</a></p>");
		}
		send(ex, 200, "text/html", page("Log in", body.toString()));
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		AuthRequest r = requests.get(String.valueOf(form.get("req")));
		if (r == null) {
			send(ex, 400, "text/html", page("Error", "<p>The login session has expired.</p>"));
			return;
		}
		if ("cancel".equals(form.get("action"))) {
			requests.remove(form.get("req"));
			redirect(ex, returnUrl(r, "error=access_denied"));
			return;
		}
		if (!account.user.equals(form.get("user")) || !account.password.equals(form.get("password"))) {
			send(ex, 200, "text/html", page("Log in", "<p id='refused'>Wrong user or password.</p>"
					+ "<p><a href='" + AS + "?" + rawQuery(r.query) + "'>Try again</a></p>"));
			return;
		}
		requests.remove(form.get("req"));
		List<String> flows = flows(r.query);
		grant(ex, r, flows.contains(FLOW_MOBILEID) ? FLOW_MOBILEID : FLOW_MOBILE_EID);
	}

	/** Hands the login on to the program's card: a challenge to sign, answered to /scplugin. */
	private void mobileEidStart(HttpExchange ex) throws IOException {
		String id = query(ex.getRequestURI().getRawQuery()).get("req");
		AuthRequest r = id != null ? requests.get(id) : null;
		if (r == null) {
			send(ex, 400, "text/html", page("Error", "<p>The login session has expired.</p>"));
			return;
		}
		r.challenge = new byte[32];
		random.nextBytes(r.challenge);
		String base = "https://" + getHost();
		redirect(ex, "mobile-eid://authenticate?" + SCPLUGIN + "challenge=" + HexFormat.of().formatHex(r.challenge)
				+ "&" + SCPLUGIN + "origin=" + enc(base)
				+ "&" + SCPLUGIN + "redirect=" + enc(base + IDP + "/scplugin?req=" + id)
				+ "&" + SCPLUGIN + "error=");
	}

	/**
	 * The card's answer: a signed token (header.claims.signature) over the challenge, and the card's
	 * certificate. It must come from the test CA, name the account's person, and verify.
	 */
	private void mobileEidAnswer(HttpExchange ex) throws Exception {
		String id = query(ex.getRequestURI().getRawQuery()).get("req");
		AuthRequest r = id != null ? requests.get(id) : null;
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (r == null || r.challenge == null) {
			send(ex, 400, "text/html", page("Error", "<p>The login session has expired.</p>"));
			return;
		}
		String error = form.get("error");
		if (error != null && !error.isEmpty()) {
			requests.remove(id);
			redirect(ex, returnUrl(r, "error=access_denied&error_description=" + enc(error)));
			return;
		}
		String refusal = checkCardToken(r, form.get("certificate"), form.get("signature"));
		if (refusal != null) {
			requests.remove(id);
			redirect(ex, returnUrl(r, "error=access_denied&error_description=" + enc(refusal)));
			return;
		}
		requests.remove(id);
		grant(ex, r, FLOW_MOBILE_EID);
	}

	private String checkCardToken(AuthRequest r, String certHex, String token) throws Exception {
		if (certHex == null || token == null) {
			return "no certificate or signature";
		}
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new java.io.ByteArrayInputStream(HexFormat.of().parseHex(certHex)));
		try {
			cert.checkValidity();
			cert.verify(caCert.getPublicKey());
		} catch (Exception e) {
			return "certificate not accepted";
		}
		if (!account.serialNumber.equals(rdns(cert).get("SERIALNUMBER"))) {
			return "unknown person";
		}
		String[] parts = token.split("\\.");
		if (parts.length != 3) {
			return "bad token";
		}
		Base64.Decoder d = Base64.getUrlDecoder();
		JsonObject header = JsonParser.parseString(new String(d.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject claims = JsonParser.parseString(new String(d.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		String alg = header.get("alg").getAsString();
		String bits = alg.substring(2);
		Signature verifier = Signature.getInstance(alg.startsWith("ES") ? "SHA" + bits + "withECDSAinP1363Format"
				: "SHA" + bits + "withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!verifier.verify(d.decode(parts[2]))) {
			return "signature does not verify";
		}
		long now = System.currentTimeMillis() / 1000;
		if (!"eparaksts-token-signing".equals(str(claims, "aud")) || claims.get("exp") == null
				|| claims.get("exp").getAsLong() < now
				|| !Arrays.equals(r.challenge, Base64.getMimeDecoder().decode(str(claims, "challenge")))) {
			return "token not for this login";
		}
		return null;
	}

	private void grant(HttpExchange ex, AuthRequest r, String acr) throws IOException {
		String code = newId();
		long lifetime = Long.parseLong(options.getProperty("code.lifetime", "60")) * 1000;
		codes.put(code, new Grant(r, acr, System.currentTimeMillis() + lifetime));
		redirect(ex, returnUrl(r, "code=" + code));
	}

	private static String returnUrl(AuthRequest r, String params) {
		String state = r.query.get("state");
		return r.query.get("redirect_uri") + "?" + params + (state != null ? "&state=" + enc(state) : "");
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!"authorization_code".equals(form.get("grant_type"))) {
			json(ex, 400, error("unsupported_grant_type", null));
			return;
		}
		Grant g = form.get("code") != null ? codes.remove(form.get("code")) : null;
		if (g == null || g.expires < System.currentTimeMillis()
				|| !g.request.query.get("redirect_uri").equals(form.get("redirect_uri"))) {
			json(ex, 400, error("invalid_grant", null));
			return;
		}
		// The client authenticates as the client id it asked the authorization with, with an empty password.
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString((g.request.query.get("client_id") + ":")
				.getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(auth)) {
			json(ex, 401, error("invalid_client", null));
			return;
		}
		String token = newId() + newId();
		tokens.put(token, new Grant(g.request, g.acr, System.currentTimeMillis() + 1800_000L));
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("token_type", "Bearer");
		o.addProperty("expires_in", 1800);
		o.addProperty("scope", g.request.query.get("scope"));
		json(ex, 200, o);
	}

	private void resource(HttpExchange ex, String path, String method) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Grant g = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
		if (g == null || g.expires < System.currentTimeMillis()) {
			json(ex, 401, error("invalid_token", null));
			return;
		}
		if (path.equals("/openid/v1/users/me") && method.equals("GET")) {
			json(ex, 200, me(g));
		} else if (path.startsWith("/esigp/v1/sign_identities/") && method.equals("GET")) {
			Identity identity = find(path.substring("/esigp/v1/sign_identities/".length()));
			if (identity == null) {
				json(ex, 404, error("not_found", null));
				return;
			}
			JsonObject o = new JsonObject();
			o.add("identity", json(identity));
			json(ex, 200, o);
		} else if (path.equals("/esigp/v1/signatures/server/raw/batch") && method.equals("POST")) {
			serverBatch(ex, g, JsonParser.parseString(body(ex)).getAsJsonObject());
		} else if (path.equals("/esigp/v1/signatures/device/raw") && method.equals("POST")) {
			deviceCreate(ex, g, JsonParser.parseString(body(ex)).getAsJsonObject());
		} else if (path.matches("/esigp/v1/signatures/[^/]+/result") && method.equals("GET")) {
			deviceResult(ex, path.split("/")[4]);
		} else if (path.matches("/esigp/v1/signatures/[^/]+") && method.equals("DELETE")) {
			json(ex, deviceSignings.remove(path.split("/")[4]) != null ? 200 : 404, new JsonObject());
		} else {
			json(ex, 404, error("not_found", null));
		}
	}

	private JsonObject me(Grant g) throws Exception {
		JsonObject o = new JsonObject();
		o.addProperty("id", account.id);
		o.addProperty("sub", account.id);
		o.addProperty("domain", "test");
		o.addProperty("name", account.name);
		o.addProperty("given_name", account.givenName);
		o.addProperty("family_name", account.familyName);
		o.addProperty("serial_number", account.serialNumber);
		o.addProperty("email", account.user + "@example.test");
		o.addProperty("username", account.user);
		o.addProperty("acr", g.acr);
		JsonArray amr = new JsonArray();
		amr.add(g.acr.equals(FLOW_MOBILEID) ? "pwd" : "sc");
		o.add("amr", amr);
		JsonArray ids = new JsonArray();
		for (Identity i : account.identities) {
			ids.add(json(i));
		}
		o.add("sign_identities", ids);
		return o;
	}

	private static JsonObject json(Identity i) throws Exception {
		JsonObject o = new JsonObject();
		o.addProperty("id", i.id);
		o.addProperty("type", "pki:x509");
		JsonArray labels = new JsonArray();
		i.labels.forEach(labels::add);
		o.add("labels", labels);
		JsonObject details = new JsonObject();
		details.addProperty("certificate", Base64.getEncoder().encodeToString(i.cert.getEncoded()));
		o.add("details", details);
		return o;
	}

	/**
	 * Server signing: only with a token for server use, for the sign identity the user consented to,
	 * and for exactly the digests of the consented summary.
	 */
	private void serverBatch(HttpExchange ex, Grant g, JsonObject req) throws Exception {
		Identity identity = find(str(req, "sign_identity_id"));
		JsonArray list = req.getAsJsonArray("requests");
		if (!g.hasScope(USE_SERVER) || identity == null
				|| !identity.id.equals(g.request.query.get("sign_identity_id"))) {
			json(ex, 403, error("access_denied", "not allowed for this sign identity"));
			return;
		}
		if (list == null || list.size() == 0 || list.size() > MAX_BATCH) {
			json(ex, 400, error("SignatureException", "a batch holds 1 to " + MAX_BATCH + " digests"));
			return;
		}
		List<byte[]> digests = new ArrayList<>();
		for (JsonElement e : list) {
			digests.add(Base64.getMimeDecoder().decode(str(e.getAsJsonObject(), "digest_value")));
		}
		if (!summaryMatches(g, digests)) {
			json(ex, 403, error("access_denied", "the digests are not those consented to"));
			return;
		}
		JsonArray sigs = new JsonArray();
		for (int i = 0; i < list.size(); i++) {
			sigs.add(Base64.getEncoder().encodeToString(
					signRaw(identity.key, digests.get(i), str(list.get(i).getAsJsonObject(), "signature_algorithm"))));
		}
		JsonObject o = new JsonObject();
		o.add("signatures", sigs);
		json(ex, 200, o);
	}

	private static boolean summaryMatches(Grant g, List<byte[]> digests) throws Exception {
		String summary = g.request.query.get("digests_summary");
		String alg = g.request.query.getOrDefault("digests_summary_algorithm", "SHA-256");
		if (summary == null) {
			return false;
		}
		MessageDigest md = MessageDigest.getInstance(alg);
		digests.forEach(md::update);
		return MessageDigest.isEqual(md.digest(), Base64.getMimeDecoder().decode(summary));
	}

	/** "rsa-sha256" and the like sign a DigestInfo with PKCS#1 v1.5; "ecdsa" signs the digest as is. */
	static byte[] signRaw(PrivateKey key, byte[] digest, String algorithm) throws Exception {
		String alg = algorithm == null ? "rsa-sha256" : algorithm.toLowerCase();
		if (alg.startsWith("ecdsa")) {
			Signature s = Signature.getInstance("NONEwithECDSA");
			s.initSign(key);
			s.update(digest);
			return s.sign();
		}
		String hash = alg.substring(alg.indexOf('-') + 1);
		String oid;
		int length;
		switch (hash) {
			case "sha1": oid = "1.3.14.3.2.26"; length = 20; break;
			case "sha256": oid = "2.16.840.1.101.3.4.2.1"; length = 32; break;
			case "sha384": oid = "2.16.840.1.101.3.4.2.2"; length = 48; break;
			case "sha512": oid = "2.16.840.1.101.3.4.2.3"; length = 64; break;
			default: throw new IllegalArgumentException("unsupported signature algorithm " + algorithm);
		}
		if (!alg.startsWith("rsa-") || digest.length != length) {
			throw new IllegalArgumentException("digest does not fit " + algorithm);
		}
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign(key);
		s.update(new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), digest).getEncoded());
		return s.sign();
	}

	/** Device signing: the request waits until the user's device approves it (device.delay, or /device). */
	private void deviceCreate(HttpExchange ex, Grant g, JsonObject req) throws Exception {
		JsonArray ids = req.getAsJsonArray("sign_identities");
		Identity identity = ids != null && ids.size() == 1 ? find(str(ids.get(0).getAsJsonObject(), "id")) : null;
		JsonObject input = req.getAsJsonObject("input");
		if (!g.hasScope(USE_DEVICE) || identity == null || !identity.labels.contains("eid")
				|| !identity.id.equals(g.request.query.get("sign_identity_id")) || input == null) {
			json(ex, 403, error("access_denied", "not allowed for this sign identity"));
			return;
		}
		if (!"sha256".equals(str(input, "digest_algorithm"))) {
			json(ex, 400, error("invalid_request", "digest_algorithm"));
			return;
		}
		byte[] digest = Base64.getMimeDecoder().decode(str(input, "digest_value"));
		if (digest.length != 32 || !summaryMatches(g, Collections.singletonList(digest))) {
			json(ex, 403, error("access_denied", "the digest is not the one consented to"));
			return;
		}
		String code = null;
		JsonObject dataInfo = input.getAsJsonObject("data_info");
		String html = dataInfo != null ? str(dataInfo, "html") : null;
		if (html != null && html.startsWith("=")) {
			JsonObject shown = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(html.substring(1)),
					StandardCharsets.UTF_8)).getAsJsonObject();
			code = str(shown, "code");
		}
		DeviceSigning d = new DeviceSigning(newId(), identity, digest, code);
		deviceSignings.put(d.id, d);
		long delay = Long.parseLong(options.getProperty("device.delay", "3"));
		if (delay >= 0) {
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(delay * 1000);
					approve(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "tx-device");
			t.setDaemon(true);
			t.start();
		}
		JsonObject sig = new JsonObject();
		sig.addProperty("id", d.id);
		JsonObject o = new JsonObject();
		o.add("signature", sig);
		json(ex, 201, o);
	}

	private void approve(DeviceSigning d) throws Exception {
		if (!d.declined && d.signature == null) {
			d.signature = signRaw(d.identity.key, d.digest, "rsa-sha256");
		}
	}

	private void deviceResult(HttpExchange ex, String id) throws IOException {
		DeviceSigning d = deviceSignings.get(id);
		long timeout = Long.parseLong(options.getProperty("device.timeout", "120")) * 1000;
		if (d == null) {
			json(ex, 404, error("not_found", null));
		} else if (d.signature != null) {
			JsonObject o = new JsonObject();
			o.addProperty("status", "finished");
			o.addProperty("value", Base64.getEncoder().encodeToString(d.signature));
			json(ex, 200, o);
		} else if (d.declined || System.currentTimeMillis() - d.created > timeout) {
			json(ex, 410, error("gone", d.declined ? "declined on the device" : "not approved in time"));
		} else {
			json(ex, 404, error("pending", null));
		}
	}

	/** The user's device: lists the signings waiting for it, with their codes, to approve or decline. */
	private void devicePage(HttpExchange ex) throws Exception {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		DeviceSigning target = q.get("id") != null ? deviceSignings.get(q.get("id")) : null;
		if (target != null && "approve".equals(q.get("action"))) {
			approve(target);
		} else if (target != null && "decline".equals(q.get("action"))) {
			target.declined = true;
		}
		StringBuilder body = new StringBuilder("<ul>");
		for (DeviceSigning d : deviceSignings.values()) {
			if (d.signature == null && !d.declined) {
				body.append("<li>Code <b>").append(html(String.valueOf(d.code))).append("</b> <a href='/device?action=approve&id=")
						.append(d.id).append("'>Approve</a> <a href='/device?action=decline&id=").append(d.id)
						.append("'>Decline</a></li>");
			}
		}
		send(ex, 200, "text/html", page("Device", body.append("</ul>").toString()));
	}

	/**
	 * A time stamp for the holder of a token of this service, named as "TrustedX token:identity id"
	 * with one of the account's identities, or for a client certificate of the test CA (X-Client-Cert).
	 */
	private void timeStamp(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String clientCert = ex.getRequestHeaders().getFirst("X-Client-Cert");
		boolean allowed = false;
		if (auth != null && auth.startsWith("TrustedX ") && auth.indexOf(':') > 0) {
			String value = auth.substring("TrustedX ".length());
			Grant g = tokens.get(value.substring(0, value.lastIndexOf(':')));
			allowed = g != null && g.expires >= System.currentTimeMillis()
					&& find(value.substring(value.lastIndexOf(':') + 1)) != null;
		} else if (clientCert != null) {
			try {
				X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(clientCert)));
				c.checkValidity();
				c.verify(caCert.getPublicKey());
				allowed = true;
			} catch (Exception e) {
				allowed = false;
			}
		}
		if (!allowed) {
			send(ex, 401, "text/plain", "not authorized");
			return;
		}
		TimeStampRequest request = new TimeStampRequest(ex.getRequestBody().readAllBytes());
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsaIdentity.key, tsaIdentity.cert),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1"));
		gen.addCertificates(new lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaCertStore(
				List.of(tsaIdentity.cert, caCert)));
		TimeStampResponseGenerator rgen = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
		byte[] reply = rgen.generate(request, new BigInteger(64, random), new Date()).getEncoded();
		ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	// ---- helpers ----

	private Identity find(String id) {
		for (Identity i : account.identities) {
			if (i.id.equals(id)) {
				return i;
			}
		}
		return null;
	}

	private static List<String> flows(Map<String, String> q) {
		String acr = q.get("acr_values");
		return acr == null ? List.of(FLOW_MOBILEID) : Arrays.asList(acr.split("\\|"));
	}

	private String newId() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static X509Certificate readCert(String file) throws Exception {
		try (InputStream in = new FileInputStream(new File(file))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static Map<String, String> rdns(X509Certificate cert) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String part : cert.getSubjectX500Principal().getName("RFC1779",
				Map.of("2.5.4.5", "SERIALNUMBER", "2.5.4.42", "GIVENNAME", "2.5.4.4", "SURNAME")).split(",\\s*")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim().replace("\"", ""));
			}
		}
		return map;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
				map.put(key, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	private static String rawQuery(Map<String, String> q) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		return sb.toString();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && !e.isJsonNull() ? e.getAsString() : null;
	}

	private static JsonObject error(String error, String description) {
		JsonObject o = new JsonObject();
		o.addProperty("error", error);
		if (description != null) {
			o.addProperty("error_description", description);
		}
		return o;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head>"
				+ "<body style='font-family:sans-serif;margin:2em'><h2>Test remote signing service</h2>" + body
				+ "</body></html>";
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		if (location == null) {
			send(ex, 400, "text/plain", "no redirect_uri");
			return;
		}
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
		send(ex, code, "application/json", o.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
