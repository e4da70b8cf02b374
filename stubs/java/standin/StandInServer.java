/*
 * Accepts connections on three loopback ports, reads each HTTP/1.1 request head and body by hand,
 * and parses them into a Req whose q map merges the query and body parameters. route then picks
 * Api for the app's own host and Ext for every other host, and exchange writes the Res it gets
 * back; any exception while parsing or routing is answered as a 500 JSON status. ensureStarted
 * must run before the app's first request, since start loads app.json and ext.json into Api and
 * Ext before any port is bound. If port 80 is already taken, start binds nothing and leaves the
 * requests to the server that holds it.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every server the app and its SDKs call (the app's API on api.staffsnap.example,
 * the HTML template host, OpenWeatherMap, Google Maps geocode/place search, the RSS feeds,
 * zipcloud, the sound-code web service, the beacon cloud and the image hosts), none of which
 * these machines can reach. It listens on 127.0.0.1 ports 80 (http), 443 and 8443 (https) and
 * routes by Host header and path; each answer is computed from the data files in stubs/server/
 * (app.json, ext.json) and the request, and what is posted (likes, follows, reads, coupon uses,
 * registrations, logins) is kept in memory.
 * <p>
 * A run points the host names at it with JVM settings: -Djdk.net.hosts.file=stubs/server/hosts
 * -Djavax.net.ssl.trustStore=stubs/server/standin.p12 -Djavax.net.ssl.trustStorePassword=standin.
 * standin.p12 holds one self-signed certificate for every host name in hosts, made with
 * keytool -genkeypair -alias standin -keyalg RSA -validity 36500 -dname CN=standin
 * -ext SAN=dns:localhost,dns:api.staffsnap.example,... -storetype PKCS12 -storepass standin
 * (and the same certificate imported again as a trusted entry "standin-ca").
 * The data folder is stubs/server, or -Dstandin.dir=... .
 */
public class StandInServer {

	/** Objects read as maps in file order, whole numbers as Long; nulls are written. */
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	static final String DIR = System.getProperty("standin.dir", "stubs/server");
	static boolean verbose = Boolean.getBoolean("standin.verbose");
	private static boolean started;

	/** Starts the servers once per JVM, on daemon threads; later calls return at once. */
	public static synchronized void ensureStarted() {
		// Robolectric loads this class again in each of its sandboxes: a JVM-wide property tells
		// a later copy that the servers already run.
		if (started || Boolean.getBoolean("standin.started")) {
			return;
		}
		final Exception[] failure = new Exception[1];
		// Threads inherit the daemon flag, so the servers' dispatcher threads started from here
		// do not keep the JVM alive.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					start();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}, "standin-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw new IllegalStateException("stand-in server did not start", failure[0]);
		}
		started = true;
		System.setProperty("standin.started", "true");
	}

	public static void main(String[] args) throws InterruptedException {
		verbose = true;
		ensureStarted();
		System.err.println("stand-in server on 127.0.0.1:80, :443, :8443 (data " + Paths.get(DIR).toAbsolutePath() + ")");
		Thread.currentThread().join();
	}

	private static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Api.load(readJson("app.json"));
		Ext.load(readJson("ext.json"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(Paths.get(DIR, "standin.p12").toFile())) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket http;
		try {
			http = new ServerSocket(80, 50, local);
		} catch (BindException e) {
			// a stand-in started alone (or by another run) already serves this machine
			System.err.println("stand-in server: ports taken, using the one that runs");
			return;
		}
		listen(http);
		for (int port : new int[] { 443, 8443 }) {
			listen(ssl.getServerSocketFactory().createServerSocket(port, 50, local));
		}
	}

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-worker");
		t.setDaemon(true);
		return t;
	});

	private static void listen(final ServerSocket server) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					final Socket s = server.accept();
					WORKERS.execute(() -> connection(s));
				} catch (IOException e) {
					return;
				}
			}
		}, "standin-accept-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * One connection: HTTP/1.1 requests one after another until the client closes it. A plain
	 * socket server rather than the JDK's HttpServer, which rewrites header names
	 * ("Content-type"); a real server sends them as written.
	 */
	private static void connection(Socket s) {
		try (Socket socket = s;
				InputStream in = new BufferedInputStream(s.getInputStream());
				OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
			for (String line; (line = readLine(in)) != null;) {
				if (line.isEmpty()) {
					continue;
				}
				String[] start = line.split(" ");
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
					int c = h.indexOf(':');
					if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
				}
				if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) { // the client waits for this before its body
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				exchange(start[0], start.length > 1 ? start[1] : "/", headers, body(in, headers), out);
				out.flush();
				if ("close".equalsIgnoreCase(headers.get("Connection"))) {
					return;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** A line of the request head, bytes as ISO-8859-1 chars, without CR LF; null at the end. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) return b.length() == 0 ? null : b.toString();
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}

	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).replaceFirst(";.*", "").trim(), 16)) > 0; readLine(in)) {
				b.write(in.readNBytes(n));
			}
			while (!readLine(in).isEmpty()) {
				// trailers
			}
		} else if (headers.containsKey("Content-Length")) {
			b.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
		}
		return b.toByteArray();
	}

	static Map<String, Object> readJson(String name) throws IOException {
		return Api.map(GSON.fromJson(new String(Files.readAllBytes(Paths.get(DIR, name)), StandardCharsets.UTF_8), Object.class));
	}

	private static void exchange(String method, String target, Map<String, String> headers, byte[] body, OutputStream out)
			throws IOException {
		Res res;
		Req req = null;
		try {
			req = new Req(method, target, headers, body);
			res = route(req);
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.json(500, Api.status(500, "NG", String.valueOf(e)));
		}
		if (verbose) {
			System.err.println(res.status + " " + method + " " + (req == null ? "" : req.host) + target);
		}
		// The reason phrase is only OK below 400 and Error from 400 up, whatever the code, unlike
		// the usual phrases such as Created or Not Found that real servers send; HTTP clients act
		// on the number alone.
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(res.status).append(res.status < 400 ? " OK" : " Error").append("\r\n");
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Content-Type: ").append(res.type).append("\r\n");
		head.append("Content-Length: ").append(res.body.length).append("\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(method)) {
			out.write(res.body);
		}
	}

	static Res route(Req r) throws IOException {
		if ("api.staffsnap.example".equals(r.host)) {
			return Api.handle(r);
		}
		return Ext.handle(r);
	}

	/** One request: method, host without port, path, and the query and body parameters merged. */
	static final class Req {
		final String method, host, path, query, body, auth, contentType;
		final Map<String, String> q = new LinkedHashMap<>();

		Req(String method, String target, Map<String, String> headers, byte[] content) {
			this.method = method;
			String h = headers.get("Host");
			host = h == null ? "localhost" : h.replaceFirst(":\\d+$", "").toLowerCase();
			int mark = target.indexOf('?');
			path = utf8(mark < 0 ? target : target.substring(0, mark));
			auth = headers.get("Authorization");
			String ct = headers.get("Content-Type");
			contentType = ct == null ? "" : ct;
			body = new String(content, StandardCharsets.UTF_8);
			query = mark < 0 ? null : utf8(target.substring(mark + 1));
			form(query, q);
			if (body.startsWith("{")) {
				for (Map.Entry<String, Object> e : Api.map(GSON.fromJson(body, Object.class)).entrySet()) {
					q.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
				}
			} else if (contentType.startsWith("text/plain")) {
				// LTSV: label:value pairs separated by tabs, records by new lines
				for (String f : body.split("[\t\r\n]+")) {
					int c = f.indexOf(':');
					if (c > 0) q.put(f.substring(0, c), f.substring(c + 1));
				}
			} else {
				form(body, q);
			}
		}

		/** A request line may carry raw UTF-8 bytes, which arrive here as ISO-8859-1 chars. */
		private static String utf8(String s) {
			if (s == null || !s.chars().anyMatch(c -> c > 0x7f)) return s;
			if (s.chars().anyMatch(c -> c > 0xff)) return s;
			return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}

		static void form(String s, Map<String, String> into) {
			if (s == null || s.isEmpty()) return;
			for (String p : s.split("&")) {
				int e = p.indexOf('=');
				if (e > 0) into.put(decode(p.substring(0, e)), decode(p.substring(e + 1)));
				else if (!p.isEmpty()) into.put(decode(p), "");
			}
		}

		/** Percent-decoding that keeps malformed escapes as they are. */
		static String decode(String s) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] in = s.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < in.length; i++) {
				if (in[i] == '+') {
					b.write(' ');
				} else if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
					b.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
					i += 2;
				} else {
					b.write(in[i]);
				}
			}
			return b.toString(StandardCharsets.UTF_8);
		}

		private static int hex(byte c) {
			return Character.digit((char) c, 16);
		}

		String p(String k) {
			String v = q.get(k);
			return v == null || v.isEmpty() || "null".equals(v) ? null : v;
		}

		int i(String k, int def) {
			try {
				return p(k) == null ? def : (int) Double.parseDouble(p(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		boolean b(String k) {
			return "true".equals(p(k));
		}
	}

	static final class Res {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Res json(int status, Object o) {
			return text(status, "application/json; charset=UTF-8", GSON.toJson(o));
		}

		static Res text(int status, String type, String s) {
			return new Res(status, type, s.getBytes(StandardCharsets.UTF_8));
		}
	}
}
