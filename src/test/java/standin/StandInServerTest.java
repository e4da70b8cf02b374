package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.model.SnapDetailModel;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own JsonCacheManager against the stand-in server, through the hosts file and trust
 * store the run is given: a filtered list, a detail, a like that changes the next detail, and a
 * login after which the server knows the user by the token.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	private JsonCacheManager client;

	@Before
	public void setUp() {
		StandInServer.ensureStarted();
		client = JsonCacheManagerBuilder.build(RuntimeEnvironment.getApplication());
	}

	/** Collects one answer; the client posts it to the main looper. */
	private static class Result<T extends BaseCacheModel> implements JsonCacheManager.OnLoadListener<T> {
		T model;
		String failure;

		public void onLoad(String url, T json) {
			model = json;
		}

		public void onFailAccess(String url, String message, int statusCode, boolean post) {
			failure = statusCode + " " + message;
		}

		T await() throws InterruptedException {
			for (int i = 0; i < 1000 && model == null && failure == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(null, failure);
			assertNotNull("no answer", model);
			return model;
		}
	}

	@Test
	public void listDetailLikeAndLoginThroughJsonCacheManager() throws Exception {
		Result<SnapListModel> list = new Result<>();
		client.requestCachelessGet(AppConfig.getURLSnapsForGET() + "?_execution_mode=production&tags=ac.genre.MEN&start=0&limit=2",
				SnapListModel.class, list);
		SnapListModel snaps = list.await();
		assertEquals(2, snaps.getData().size());
		for (SnapListModel.SnapData s : snaps.getData()) {
			boolean men = false;
			for (TagsListModel.TagsData t : s.getTags()) men |= "ac.genre.MEN".equals(t.getPathname());
			assertTrue(s.getId(), men);
		}

		String detailUrl = AppConfig.getURLSnapDetailBaseForGET() + "301?with=like";
		Result<SnapDetailModel> before = new Result<>();
		client.requestCachelessGet(detailUrl, SnapDetailModel.class, before);
		// other tests in this JVM may have liked it already: the like is flipped
		boolean liked = Boolean.TRUE.equals(before.await().getData().isLike());

		HashMap<String, String> like = new HashMap<>();
		like.put("like", String.valueOf(!liked));
		Result<BaseCacheModel> put = new Result<>();
		client.requestPut(AppConfig.getURLSnapLikeBaseForPOST() + "301", BaseCacheModel.class, like, put);
		assertEquals("OK", put.await().getStatus());

		Result<SnapDetailModel> after = new Result<>();
		client.requestCachelessGet(detailUrl, SnapDetailModel.class, after);
		assertEquals(!liked, after.await().getData().isLike());

		HashMap<String, String> login = new HashMap<>();
		login.put("username", "taro@example.com");
		login.put("password", "snap1234");
		Result<OAuthResponseModel> token = new Result<>();
		client.requestLogin(OAuthResponseModel.class, login, token);
		assertFalse(token.await().getData().getAccess_token().isEmpty());

		Result<UserModel> user = new Result<>();
		client.requestCachelessGet(AppConfig.getURLUserBaseForGET() + "_current", UserModel.class, user);
		assertEquals("taro@example.com", user.await().getData().getUsername());
	}
}
