// Stand-in for the certification authority's services, written for this project from its callers:
// lv.pasts.eme.tsp.TimeStampGenerator (RFC 3161 time-stamps at the setting tsp.responder.url),
// lv.pasts.eme.cert.OCSPClient and lv.eparaksts.helpers.QualifiedSignatureHelper (OCSP and the CA
// certificate at the certificates' AIA addresses), lv.pasts.eme.cert.CertValidator (the CRL).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.CRLReason;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extensions;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaCertStore;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.CertificateStatus;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPReq;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.OCSPRespBuilder;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.Req;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.RevokedStatus;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.UnknownStatus;
import lv.eparaksts.org.bouncycastle.v170.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.eparaksts.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampRequest;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampResponse;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampResponseGenerator;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;

/**
 * Serves the test CA made by stubs/make-test-card.sh, on 127.0.0.1 only:
 * <ul>
 * <li>POST /tsa: RFC 3161 time-stamps, signed by the CA's time-stamping unit (ca/tsa.p12);</li>
 * <li>POST /ocsp: certificate status from the CA database (ca/index.txt, read on each request):
 * good for an issued certificate, revoked for a revoked one, unknown otherwise; signed by the CA;</li>
 * <li>GET /crl: the CA's current CRL (ca/ca.crl); GET /ca.cer: the CA certificate.</li>
 * </ul>
 * <pre>PkiServer &lt;caDir&gt; [port]</pre> (port default: the file caDir/port).
 */
public final class PkiServer {

	/** Policy of the test time-stamps, under the example enterprise number of RFC 5612. */
	static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.1");

	private final File dir;
	private final X509Certificate ca;
	private final PrivateKey caKey;
	private final X509Certificate tsa;
	private final PrivateKey tsaKey;
	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private HttpServer server;

	public PkiServer(File caDir) throws Exception {
		dir = caDir;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try (InputStream in = Files.newInputStream(new File(dir, "ca.cer").toPath())) {
			ca = (X509Certificate) cf.generateCertificate(in);
		}
		String pem = new String(Files.readAllBytes(new File(dir, "ca.key").toPath()), StandardCharsets.US_ASCII);
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		caKey = KeyFactory.getInstance(ca.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(new File(dir, "tsa.p12").toPath())) {
			ks.load(in, "tsa".toCharArray());
		}
		tsa = (X509Certificate) ks.getCertificate("tsa");
		tsaKey = (PrivateKey) ks.getKey("tsa", "tsa".toCharArray());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: PkiServer <caDir> [port]");
			System.exit(2);
		}
		File dir = new File(args[0]);
		int port = Integer.parseInt(args.length > 1 ? args[1]
				: new String(Files.readAllBytes(new File(dir, "port").toPath()), StandardCharsets.US_ASCII).trim());
		PkiServer s = new PkiServer(dir);
		s.start(port);
		System.out.println("PkiServer: http://127.0.0.1:" + s.getPort() + " (/tsa, /ocsp, /crl, /ca.cer)");
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			byte[] reply;
			String type;
			if ("/tsa".equals(path) && "POST".equals(ex.getRequestMethod())) {
				reply = timeStamp(body);
				type = "application/timestamp-reply";
			} else if ("/ocsp".equals(path) && "POST".equals(ex.getRequestMethod())) {
				reply = ocsp(body);
				type = "application/ocsp-response";
			} else if ("/crl".equals(path)) {
				reply = Files.readAllBytes(new File(dir, "ca.crl").toPath());
				type = "application/pkix-crl";
			} else if ("/ca.cer".equals(path)) {
				reply = ca.getEncoded();
				type = "application/pkix-cert";
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			send(ex, 200, type, reply);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private byte[] timeStamp(byte[] body) throws Exception {
		TimeStampRequest request = new TimeStampRequest(body);
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsaKey, tsa), new JcaDigestCalculatorProviderBuilder().build()
				.get(new lv.eparaksts.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA256)),
				POLICY);
		gen.addCertificates(new JcaCertStore(java.util.Arrays.asList(tsa, ca)));
		TimeStampResponseGenerator rg = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
		TimeStampResponse response = rg.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
		return response.getEncoded();
	}

	private byte[] ocsp(byte[] body) throws Exception {
		OCSPReq request = new OCSPReq(body);
		Map<BigInteger, String[]> db = database();
		JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(ca.getPublicKey(),
				new JcaDigestCalculatorProviderBuilder().build().get(
						lv.eparaksts.org.bouncycastle.v170.cert.ocsp.CertificateID.HASH_SHA1));
		Date now = new Date();
		for (Req r : request.getRequestList()) {
			boolean ours = r.getCertID().matchesIssuer(new JcaX509CertificateHolder(ca),
					new JcaDigestCalculatorProviderBuilder().build());
			String[] entry = ours ? db.get(r.getCertID().getSerialNumber()) : null;
			CertificateStatus status;
			if (entry == null) {
				status = new UnknownStatus();
			} else if ("R".equals(entry[0])) {
				String[] rev = entry[2].split(",");
				status = new RevokedStatus(time(rev[0]), CRLReason.unspecified);
			} else {
				status = CertificateStatus.GOOD;
			}
			builder.addResponse(r.getCertID(), status, now, new Date(now.getTime() + 3600_000L), null);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey),
				new lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder[] {new JcaX509CertificateHolder(ca)},
				now);
		OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);
		return resp.getEncoded();
	}

	/** The openssl CA database: serial to {status, expiry, revocation}. */
	private Map<BigInteger, String[]> database() throws IOException {
		Map<BigInteger, String[]> db = new HashMap<>();
		for (String line : Files.readAllLines(new File(dir, "index.txt").toPath())) {
			String[] f = line.split("\t");
			if (f.length >= 4) {
				db.put(new BigInteger(f[3], 16), new String[] {f[0], f[1], f[2]});
			}
		}
		return db;
	}

	private static Date time(String utc) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(utc);
	}
}
