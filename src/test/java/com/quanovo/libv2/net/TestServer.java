/*
 * Runs an in-process HTTP server that answers each path from a queue of canned JSON responses and
 * records every request it receives. Tests queue answers with answer(), aim the library at the
 * server through client(), poll with await() while the main looper runs, and inspect traffic with
 * count() and last(). resetSingletons() runs before and after each test, since the library's
 * static instances would otherwise keep an earlier server's URLs and threads.
 */
package com.quanovo.libv2.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Local HTTP server on 127.0.0.1 (ephemeral port) for the libv2 network tests. */
final class TestServer {

	/** One received request: method, path, Authorization header and form/text body (URL-decoded). */
	static final class Received {
		String method, path, auth, body;
	}

	private final HttpServer mServer;
	/**
	 * Per path, a queue of {status, body, Cache-Control or null} arrays, with the status kept as
	 * text.
	 */
	private final Map<String, Deque<String[]>> mAnswers = new ConcurrentHashMap<>();
	/**
	 * The server's handler thread writes this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	final List<Received> received = new CopyOnWriteArrayList<>();

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 takes the default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/** Queues an answer for path; the last queued answer is repeated. */
	void answer(String path, int status, String body, String cacheControl) {
		mAnswers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new String[] { "" + status, body, cacheControl });
	}

	int count(String method, String path) {
		int n = 0;
		for (Received r : received) {
			if (r.method.equals(method) && r.path.equals(path)) {
				n++;
			}
		}
		return n;
	}

	Received last(String path) {
		// Null when no request for the path arrived.
		Received last = null;
		for (Received r : received) {
			if (r.path.equals(path)) {
				last = r;
			}
		}
		return last;
	}

	void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Received r = new Received();
		r.method = ex.getRequestMethod();
		// Path only, without the query, so counts and answers match on the bare path.
		r.path = ex.getRequestURI().getPath();
		r.auth = ex.getRequestHeaders().getFirst("Authorization");
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		// Decoded so that form bodies compare as plain text, such as follow=true; a '+' in the
		// body decodes to a space.
		r.body = URLDecoder.decode(bytes.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		received.add(r);
		String[] a;
		Deque<String[]> q = mAnswers.get(r.path);
		synchronized (mAnswers) {
			// With more than one answer queued, the head is consumed; the last one is only peeked,
			// so it repeats. A queue of [503, 200] gives 503, then 200 for every later call; a
			// path with nothing queued gets 404.
			a = (q == null) ? new String[] { "404", "{\"statuscode\":404}", null } : (q.size() > 1 ? q.poll() : q.peek());
		}
		byte[] body = a[1].getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		if (a[2] != null) {
			ex.getResponseHeaders().set("Cache-Control", a[2]);
		}
		// The length is the byte count of the UTF-8 body, which differs from its character count
		// for non-ASCII text.
		ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String token(String accessToken, String refreshToken, String expiresIn) {
		return "{\"statuscode\":200,\"data\":{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":\""
				+ expiresIn + "\",\"refresh_token\":\"" + refreshToken + "\"}}";
	}

	/** The library's client pointed at this server, which registers a provisional token (tok1, ref1) first. */
	JsonCacheManager client(android.content.Context ctx) {
		// Queued before getInstance, so the provisional registration finds its answer whenever the
		// client first makes it.
		answer("/oauth/register_provisional", 200, token("tok1", "ref1", "3600"), null);
		return JsonCacheManager.getInstance(ctx, url("/oauth/register_provisional"), url("/oauth/token_refresh"),
				"clientid", "clientSecret", url("/asynclog"), url("/login"), url("/logout"), url("/unregister"));
	}

	/** Runs main-looper work until cond holds (10 s at most). */
	static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs the tasks queued on the main looper before each check, so callbacks posted
			// there reach the listeners.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Drops libv2's singletons (they outlive one Robolectric test) and stops the old request threads. */
	static void resetSingletons() throws Exception {
		Field jcm = JsonCacheManager.class.getDeclaredField("sInstance");
		jcm.setAccessible(true);
		// The old instance is shut down before its field is cleared, so its request threads do not
		// keep running into the next test.
		if (jcm.get(null) != null) {
			((JsonCacheManager) jcm.get(null)).shutdown();
		}
		for (Class<?> c : new Class<?>[] { JsonCacheManager.class, EverforthRestfulClient.class,
				EverforthOAuth20StatusManager.class, ASyncLogger.class, RequestPoolManager.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// the app's login manager holds the dropped JsonCacheManager: later tests get a new one
		Field ulm = com.quanovo.staffsnap.util.UserLoginManager.class.getDeclaredField("instance");
		ulm.setAccessible(true);
		ulm.set(null, null);
	}
}
