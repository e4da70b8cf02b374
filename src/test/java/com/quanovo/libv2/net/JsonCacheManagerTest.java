/*
 * Drives JsonCacheManager against a local TestServer through one scenario whose steps build on
 * each other. The first GET registers the provisional token that later steps reuse, and the cached
 * /items answer and the /broken failure feed the asynclog flash. The expiry step edits the same
 * OAuthStatusHolder that was read earlier. Each request gets a fresh Recorder, and
 * TestServer.await runs the main looper until that Recorder's callback lands, so the steps must
 * keep their order and none can run alone.
 */
package com.quanovo.libv2.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.OAuthStatusHolder;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheManagerTest {

	private TestServer server;
	private JsonCacheManager jcm;
	private Context ctx;

	/** FailOverOnLoadListener as the app uses it, remembering what it was told. */
	private class Recorder extends FailOverOnLoadListener<BaseCacheModel> {
		BaseCacheModel loaded;
		String failMessage;
		/**
		 * -1 means no failure has been reported yet; the failure awaits poll until the value
		 * changes.
		 */
		int failStatus = -1;

		Recorder() {
			super(ctx, jcm);
		}

		@Override
		public void onLoad(String url, BaseCacheModel model) {
			loaded = model;
		}

		@Override
		public void onFailAccess(String url, String message, int status, boolean isPost) {
			failMessage = message;
			failStatus = status;
			// Passing the call on keeps FailOverOnLoadListener's own failure handling in the flow
			// under test.
			super.onFailAccess(url, message, status, isPost);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Clears singletons left by an earlier test, so that getInstance in client() builds a
		// manager bound to this server's URLs.
		TestServer.resetSingletons();
		ctx = RuntimeEnvironment.getApplication();
		server = new TestServer();
		jcm = server.client(ctx);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestServer.resetSingletons();
	}

	@Test
	public void fetchCacheFailOverAndToken() throws Exception {
		// First GET: a provisional token is registered, then sent; lifelimit makes the answer cached.
		server.answer("/items", 200, "{\"statuscode\":200,\"total\":3,\"lifelimit\":\"60\"}", null);
		final Recorder first = new Recorder();
		jcm.requestGet(server.url("/items"), BaseCacheModel.class, first);
		TestServer.await(() -> first.loaded != null);
		assertEquals(3, first.loaded.getTotal());
		assertTrue(server.last("/oauth/register_provisional").body.contains("client_id=clientid"));
		assertEquals("Bearer tok1", server.last("/items").auth);
		// The holder is the live status object, and a later step changes it in place to force a
		// refresh. The check below needs more than 3000 * 1000L = 3,000,000 ms (3000 s) ahead:
		// 3600 s meets it, but 3600 read as milliseconds would not.
		OAuthStatusHolder holder = EverforthOAuth20StatusManager.getInstance(ctx).get();
		// expires_in is seconds: 3600 s from now, not 3.6 s
		assertTrue(holder.expires_in_utc > System.currentTimeMillis() + 3000 * 1000L);

		// Second GET within lifelimit: answered from the cache, no request to the server.
		TestServer.await(() -> jcm.countCacheSize() == 1);
		final Recorder second = new Recorder();
		jcm.requestGet(server.url("/items"), BaseCacheModel.class, second);
		TestServer.await(() -> second.loaded != null);
		assertEquals(3, second.loaded.getTotal());
		// One GET on the server in total proves that the second answer came from the cache.
		assertEquals(1, server.count("GET", "/items"));

		// An error status reaches the listener with the status and the body after "body: ".
		server.answer("/broken", 500, "{\"statuscode\":500,\"cause\":\"boom\"}", null);
		final Recorder broken = new Recorder();
		jcm.requestCachelessGet(server.url("/broken"), BaseCacheModel.class, broken);
		TestServer.await(() -> broken.failStatus != -1);
		assertEquals(500, broken.failStatus);
		assertTrue(broken.failMessage.contains(server.url("/broken")));
		assertTrue(broken.failMessage.endsWith("body: {\"statuscode\":500,\"cause\":\"boom\"}"));

		// 503 (no maintenance) is retried after a delay and then succeeds.
		server.answer("/flaky", 503, "{\"maintenance_undergoing\":false}", null);
		// Queued behind the 503, so the first GET takes the 503, and the retry and every later
		// call get 200.
		server.answer("/flaky", 200, "{\"statuscode\":200,\"total\":7}", null);
		final Recorder flaky = new Recorder();
		jcm.requestCachelessGet(server.url("/flaky"), BaseCacheModel.class, flaky);
		TestServer.await(() -> {
			// Robolectric's main-looper clock moves only when advanced, so each poll pushes it 100
			// ms to let the delayed retry come due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return flaky.loaded != null;
		});
		assertEquals(7, flaky.loaded.getTotal());
		assertEquals(2, server.count("GET", "/flaky"));
		// Still -1, so the 503 that was retried never reached onFailAccess.
		assertEquals(-1, flaky.failStatus);

		// The cache hit and the failure were logged; a flash posts both URLs and empties the log.
		server.answer("/asynclog", 200, "{\"statuscode\":200}", null);
		jcm.requestFlashASyncLog();
		TestServer.await(() -> server.count("POST", "/asynclog") == 1);
		String urls = server.last("/asynclog").body;
		assertTrue(urls.contains(server.url("/items")));
		assertTrue(urls.contains(server.url("/broken")));
		// Polled, because emptying the log can finish after the server has already seen the POST.
		TestServer.await(() -> "".equals(ASyncLogger.getInstance(ctx, jcm, null).getLog()));

		// An expired token is refreshed (with the refresh token) before the next request.
		server.answer("/oauth/token_refresh", 200, TestServer.token("tok2", "ref2", "3600"), null);
		// 1 ms after the epoch lies far in the past, so the token is treated as expired on the
		// next request.
		holder.expires_in_utc = 1;
		final Recorder refreshed = new Recorder();
		jcm.requestCachelessGet(server.url("/items"), BaseCacheModel.class, refreshed);
		TestServer.await(() -> refreshed.loaded != null);
		assertTrue(server.last("/oauth/token_refresh").body.contains("refresh_token=ref1"));
		assertEquals("Bearer tok2", server.last("/items").auth);
		// Still one registration: the refresh replaced the token without a new provisional
		// registration.
		assertEquals(1, server.count("POST", "/oauth/register_provisional"));
		assertNull(refreshed.failMessage);

		// A 401 takes a new provisional token and is told to the listener, which would otherwise wait for ever.
		server.answer("/expired", 401, "{\"statuscode\":401}", null);
		final Recorder expired = new Recorder();
		jcm.requestCachelessGet(server.url("/expired"), BaseCacheModel.class, expired);
		TestServer.await(() -> expired.failStatus != -1);
		assertEquals(401, expired.failStatus);
		// The second registration is the one the 401 triggered.
		assertEquals(2, server.count("POST", "/oauth/register_provisional"));
	}
}
