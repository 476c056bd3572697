// Stand-in for a network's HTTP proxy, written for this project from its callers: ProxySettings
// (FixedProxySelector host:port with ProxyAuthenticator user/password, or a PAC script naming the
// proxy). It lets the program's proxy settings be tried on this machine.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * A plain-HTTP forwarding proxy on 127.0.0.1. With a user and password it answers 407 until the
 * request carries them as Basic Proxy-Authorization. Each request is printed and kept in
 * {@link #requests()} as "METHOD url [user]".
 * <pre>RecordingProxy [port] [user password]</pre>
 */
public final class RecordingProxy implements Runnable {

	private final ServerSocket server;
	private final String credentials;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public RecordingProxy(int port, String user, String password) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		credentials = user == null ? null
				: Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		Thread thread = new Thread(this, "recording proxy");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		RecordingProxy proxy = new RecordingProxy(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("proxy: 127.0.0.1:" + proxy.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<String> requests() {
		return requests;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> handle(socket), "proxy request").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void handle(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			String[] head = readHead(in).split("\r\n");
			String[] line = head[0].split(" ");
			String auth = null;
			int length = 0;
			String type = null;
			for (String h : head) {
				String lower = h.toLowerCase();
				if (lower.startsWith("proxy-authorization: basic ")) {
					auth = h.substring("proxy-authorization: basic ".length()).trim();
				} else if (lower.startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				} else if (lower.startsWith("content-type:")) {
					type = h.substring(13).trim();
				}
			}
			byte[] body = in.readNBytes(length);
			if (credentials != null && !credentials.equals(auth)) {
				System.out.println("proxy: " + line[0] + " " + line[1] + " -> 407");
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
						+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				return;
			}
			String user = auth == null ? "" : " [" + new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8)
					.split(":")[0] + "]";
			requests.add(line[0] + " " + line[1] + user);
			System.out.println("proxy: " + line[0] + " " + line[1] + user);
			// A CONNECT request, which an HTTP proxy answers by opening a tunnel, is not handled:
			// its host:port target is no URL, so this line throws and the client gets no reply.
			HttpURLConnection conn = (HttpURLConnection) new URL(line[1]).openConnection(Proxy.NO_PROXY);
			conn.setRequestMethod(line[0]);
			if (type != null) {
				conn.setRequestProperty("Content-Type", type);
			}
			// Only Content-Type and auth-token reach the server, unlike an HTTP proxy, which
			// passes on the client's other end-to-end headers as well.
			for (String h : head) {
				if (h.toLowerCase().startsWith("auth-token:")) {
					conn.setRequestProperty("auth-token", h.substring(11).trim());
				}
			}
			if (body.length > 0) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(body);
			}
			int code = conn.getResponseCode();
			InputStream reply = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] data = reply == null ? new byte[0] : reply.readAllBytes();
			// The server's reply headers are dropped and its reason phrase becomes a fixed X; only
			// the status code and body come back.
			out.write(("HTTP/1.1 " + code + " X\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.write(data);
		} catch (Exception e) {
			System.out.println("proxy: " + e);
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			byte[] b = head.toByteArray();
			int n = b.length;
			if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
				break;
			}
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}
}
