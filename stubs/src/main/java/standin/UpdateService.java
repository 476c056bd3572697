// Stand-in for the program's update service, written for this project from its callers: AppInstaller
// (descriptors <bundle>-update-<platform>.xml and <bundle>-update-<platform>-<version>.xml, signed
// XML-DSig against the resource update-key.cer), UpdateManager and UpdateExtractor (a jar signed by
// the same key, manifest Update-Version, entry payload.tar holding one install folder).
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

/**
 * Makes and serves an update release from this machine.
 *
 * <pre>
 * release &lt;dir&gt; &lt;installTree&gt; &lt;bundle&gt; &lt;platform&gt; &lt;version&gt; [from=&lt;installed version&gt; forceAfter=yyyy-MM-dd minversion=x.y.z key=&lt;jks&gt;]
 *     writes &lt;dir&gt;/&lt;bundle&gt;-&lt;version&gt;.jar (payload.tar of installTree, signed with jarsigner) and the
 *     descriptors, signed by UpdateXmlSigner with the test key (default stubs/testdata/update/update-key.jks,
 *     alias "update", password "standin"); forceAfter needs from=.
 * serve &lt;dir&gt; [port]
 *     serves the folder on http://127.0.0.1:port/ (port 0 picks a free one) and prints the address
 *     to set as the program's appUpdateURI.
 * </pre>
 */
public final class UpdateService {

	public static final String ALIAS = "update";
	public static final String PASSWORD = "standin";
	private static final String SIGNER = "lv.synerix.signanywhere.installer.UpdateXmlSigner";

	private UpdateService() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && "serve".equals(args[0])) {
			HttpServer server = serve(new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
			System.out.println("update service: http://127.0.0.1:" + server.getAddress().getPort() + "/");
		} else if (args.length >= 6 && "release".equals(args[0])) {
			String from = null, forceAfter = null, minVersion = "", key = "stubs/testdata/update/update-key.jks";
			for (int i = 6; i < args.length; i++) {
				String value = args[i].substring(args[i].indexOf('=') + 1);
				if (args[i].startsWith("from=")) {
					from = value;
				} else if (args[i].startsWith("forceAfter=")) {
					forceAfter = value;
				} else if (args[i].startsWith("minversion=")) {
					minVersion = value;
				} else if (args[i].startsWith("key=")) {
					key = value;
				}
			}
			File dir = new File(args[1]);
			File jar = buildJar(dir, new File(args[2]), args[3] + "-" + args[5] + ".jar", args[5], new File(key));
			writeDescriptors(dir, args[3], args[4], args[5], minVersion, jar.getName(), from, forceAfter, new File(key));
			System.out.println("release: " + dir.getAbsolutePath());
		} else {
			System.err.println("usage: UpdateService release <dir> <installTree> <bundle> <platform> <version> "
					+ "[from=<ver> forceAfter=yyyy-MM-dd minversion=x.y.z key=<jks>] | serve <dir> [port]");
			System.exit(2);
		}
	}

	/** Serves the folder's files by GET on 127.0.0.1 only. */
	public static HttpServer serve(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean inside = file.getPath().startsWith(dir.getCanonicalPath() + File.separator);
			System.out.println("update service: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ (inside && file.isFile() ? "" : " (not found)"));
			if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	/** payload.tar of the install tree (one top folder), in a jar with Update-Version, signed by the key. */
	public static File buildJar(File dir, File installTree, String name, String version, File keyStore)
			throws Exception {
		File work = Files.createTempDirectory("update-jar").toFile();
		dir.mkdirs();
		run(work, "tar", "-cf", new File(work, "payload.tar").getPath(), "-C",
				installTree.getAbsoluteFile().getParent(), installTree.getName());
		File manifest = new File(work, "manifest.txt");
		Files.writeString(manifest.toPath(), "Update-Version: " + version + "\n", StandardCharsets.UTF_8);
		File jar = new File(dir, name);
		run(work, "jar", "--create", "--file", jar.getAbsolutePath(), "--manifest", manifest.getPath(),
				"-C", work.getPath(), "payload.tar");
		run(work, "jarsigner", "-keystore", keyStore.getAbsolutePath(), "-storepass", PASSWORD,
				jar.getAbsolutePath(), ALIAS);
		for (File f : work.listFiles()) {
			f.delete();
		}
		work.delete();
		return jar;
	}

	/**
	 * The platform descriptor (version, minversion, uri, urihash) and, with from and forceAfter, the
	 * version descriptor of the installed version, each signed by UpdateXmlSigner.
	 */
	public static void writeDescriptors(File dir, String bundle, String platform, String version, String minVersion,
			String jarName, String from, String forceAfter, File keyStore) throws Exception {
		Class<?> signer = Class.forName(SIGNER);
		String hash = (String) signer.getMethod("hashFile", File.class).invoke(null, new File(dir, jarName));
		String update = "<update version=\"" + version + "\" minversion=\"" + minVersion + "\" uri=\"" + jarName
				+ "\" urihash=\"" + hash + "\"><platform minversion=\"\"/></update>";
		sign(new File(dir, bundle + "-update-" + platform + ".xml"), update, keyStore);
		if (from != null && forceAfter != null) {
			sign(new File(dir, bundle + "-update-" + platform + "-" + from + ".xml"),
					"<version forceAfter=\"" + forceAfter + "\"/>", keyStore);
		}
	}

	/** Signs the XML text with UpdateXmlSigner and the test key, into the file. */
	public static void sign(File file, String xml, File keyStore) throws Exception {
		Class<?> signer = Class.forName(SIGNER);
		Method load = signer.getMethod("loadPrivateKey", String.class, String.class, char[].class);
		PrivateKey key = (PrivateKey) load.invoke(null, keyStore.getAbsolutePath(), ALIAS, PASSWORD.toCharArray());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		byte[] signed = (byte[]) signer.getMethod("signDocument", Document.class, PrivateKey.class).invoke(null, doc, key);
		Files.write(file.toPath(), signed);
	}

	private static void run(File dir, String... command) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(command));
		Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("failed: " + cmd);
		}
	}
}
