/*
 * Checks how RequestPoolManager pools a failed follow request. The first PUT gets a 500 and is
 * kept in the pool, and onPause holds back the timed resend. After onResume, the advanced
 * main-looper clock fires the resend, and its 200 empties the pool.
 */
package com.quanovo.libv2.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RequestPoolManagerTest {

	private TestServer server;
	private JsonCacheManager jcm;

	@Before
	public void setUp() throws Exception {
		TestServer.resetSingletons();
		Context ctx = RuntimeEnvironment.getApplication();
		server = new TestServer();
		jcm = server.client(ctx);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		TestServer.resetSingletons();
	}

	@Test
	public void failedRequestIsPooledAndResentByTheTimerUntilItSucceeds() throws Exception {
		// The 500 is used once; the queued 200 then answers every later PUT.
		server.answer("/shops/follow/42", 500, "{\"statuscode\":500}", null);
		server.answer("/shops/follow/42", 200, "{\"statuscode\":200}", null);
		final RequestPoolManager rpm = RequestPoolManager.getInstance(RuntimeEnvironment.getApplication(), jcm);

		// Sent at once to url+id with {param: "true"}; the follow state changes before the answer.
		rpm.addRquestFollow(server.url("/shops/follow/"), "42", RequestPoolManager.REQUEST_PUT, "follow", true, "shop_follow");
		assertTrue(rpm.isFollow("42", false));
		TestServer.await(() -> rpm.contains("shop_follow"));
		assertEquals("follow=true", server.last("/shops/follow/42").body);
		assertTrue(rpm.isPooled());

		// Paused: the pending retry does nothing.
		rpm.onPause();
		// Moves the main-looper clock 61 s, so any delayed resend comes due while paused.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		// Gives a request thread, had one started, time to reach the server before the count.
		Thread.sleep(300);
		assertEquals(1, server.count("PUT", "/shops/follow/42"));

		// Resumed: after the retry delay the pooled request is sent again and leaves the pool.
		rpm.onResume();
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		// The resend completes asynchronously, so the pool is polled rather than checked once.
		TestServer.await(() -> !rpm.contains("shop_follow"));
		assertEquals(2, server.count("PUT", "/shops/follow/42"));
		assertEquals("follow=true", server.last("/shops/follow/42").body);
		assertFalse(rpm.isPooled());
		// The follow state set before the first answer survived both the failure and the resend.
		assertTrue(rpm.isFollow("42", false));
	}
}
