// Stand-in for the program's error-report service, written for this project from its callers:
// ErrorReport.send posts text/xml (eparaksts/error_report) with header auth-token, the upper-case
// hex SHA-1 of the body, to the address of the program's setting errorServiceURL.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1, checks each report's auth-token and keeps the accepted ones as
 * report-N.xml in a folder; a missing or wrong token gets 403 and nothing is kept.
 * <pre>ErrorReportService &lt;dir&gt; [port]</pre> prints the address to set as errorServiceURL.
 */
public final class ErrorReportService {

	public static final String PATH = "/error-service/error-handler";

	private ErrorReportService() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ErrorReportService <dir> [port]");
			System.exit(2);
		}
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("error service: http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	public static HttpServer start(File dir, int port) throws IOException {
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String token = exchange.getRequestHeaders().getFirst("auth-token");
			int code;
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
			} else if (token == null || !token.equals(sha1(body))) {
				code = 403;
			} else {
				synchronized (ErrorReportService.class) {
					int n = 1;
					while (new File(dir, "report-" + n + ".xml").exists()) {
						n++;
					}
					Files.write(new File(dir, "report-" + n + ".xml").toPath(), body);
				}
				code = 200;
			}
			System.out.println("error service: " + exchange.getRequestMethod() + " " + body.length + " bytes -> " + code);
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String sha1(byte[] body) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(body));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
