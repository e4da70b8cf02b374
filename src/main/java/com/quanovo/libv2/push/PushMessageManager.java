/*
 * Queues raw push-payload JSON strings in a private preferences file under numbered keys and hands
 * them out oldest first. addMessage writes each payload to the slot after a stored counter,
 * starting at "1", and drops payloads once the counter would pass 100. takeMessage removes and
 * returns the lowest filled slot, and clears the counter only when it reaches the slot equal to
 * the counter. The GCM helpers check for and request a device registration, and the notice methods
 * take a message and post an acknowledgement for its push id.
 */
package com.quanovo.libv2.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.BasePushMessage;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.util.Log;
import com.google.android.gcm.GCMRegistrar;

import net.arnx.jsonic.JSON;

/**
 * Android内部で受け取ったPush通知メッセージをストックするマネージャー
 *
 */
public class PushMessageManager {

	private static final String TAG = PushMessageManager.class.getSimpleName();

	/**
	 * This is the highest slot number addMessage will write. Adding never resets the counter, so
	 * after 100 adds further payloads are dropped until takeMessage clears it.
	 */
	private static final int MAX_SIZE = 100;
	private static final String PUSH_PREF_NAME = "push_pref";
	private static final String PREF_MAX_NUMBER = "max_number";

	private final Context mContext;
	private final SharedPreferences mPref;


	/**
	 * PushMessage関連の管理ツール
	 * <p />
	 * @param context
	 */
	public PushMessageManager(Context context) {
		mContext = context;
		mPref = context.getSharedPreferences(PUSH_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * PushのregistrationIDがあるかどうかの確認
	 * <p />
	 * @return
	 */
	public boolean hasRegistrationId() {
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		Log.d(TAG, "RegistrationId: " + regId);
		// GCMRegistrar returns an empty string when the device has no registration, so any other
		// value counts as registered.
		return !"".equals(regId);
	}

	public void checkRegistered(String senderId) {
		// These checks throw if the device or the manifest cannot use GCM, so no registration is
		// attempted in that case.
		GCMRegistrar.checkDevice(mContext);
		GCMRegistrar.checkManifest(mContext);
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		// 登録済みでなければ登録
		if (regId.equals("")) {
			GCMRegistrar.register(mContext, senderId);
		} else {
			Log.v(TAG, "Already registered");
		}
	}

	/**
	 * Json形式でストックする
	 * ストック先の単位はPush一通毎
	 * <p />
	 * @param jsonString
	 */
	public void addMessage(String jsonString) {

		// Locking the shared preferences object keeps the read, increment and write of the counter
		// together, so two concurrent adds cannot claim the same slot.
		synchronized (mPref) {
			int max = mPref.getInt(PREF_MAX_NUMBER, 0);
			max++;

			// Example: with the counter at 2, the payload goes to key "3" and the counter becomes
			// 3; with the counter at 100, the payload is silently dropped.
			if (max <= MAX_SIZE) {
				SharedPreferences.Editor editor = mPref.edit();
				String posit = String.valueOf(max);

				editor.putString(posit, jsonString);
				editor.putInt(PREF_MAX_NUMBER, max);
				editor.commit();
			}
		}
	}

	/**
	 * Pushのストックの数を取り出す
	 * <p />
	 * @return
	 */
	public int countMessage() {

		int counter = 0;
		int max = mPref.getInt(PREF_MAX_NUMBER, 0);

		// 最大数を超えているのにFirst Launchに行った場合
		if (max > MAX_SIZE) {
			max = MAX_SIZE;
		}

		// Scans keys "0" through the counter inclusive. The counter's own key is not numeric, so
		// only payload slots are counted.
		for (int i = 0; i <= max; i++) {
			final String posit = String.valueOf(i);

			if (mPref.contains(posit)) {
				counter++;
			}
		}

		return counter;
	}


	/**
	 * 一通取り出す
	 * 取得された物はストックとしても消される
	 * <p />
	 * @return
	 */
	public String takeMessage() {

		int max = mPref.getInt(PREF_MAX_NUMBER, 0);

		String jsonString = "";

		// 最大数を超えているのにFirst Launchに行った場合
		if (max > MAX_SIZE) {
			max = MAX_SIZE;
		}

		// The loop stops one short of the counter, so the slot equal to the counter is handled
		// below, where the counter is also cleared. Example: after three adds (keys "1" to "3",
		// counter 3), successive calls return slot 1, then slot 2, then slot 3 with the counter
		// removed, then null.
		for (int i = 0; i < max; i++) {
			final String posit = String.valueOf(i);

			// 空きを飛ばす
			if (!mPref.contains(posit)) {
				continue;
			}

			synchronized (mPref) {
				jsonString = mPref.getString(posit, "");
				final SharedPreferences.Editor editor = mPref.edit();
				editor.remove(posit);
				editor.commit();
			}

			return jsonString;
		}

		// First Launch ------------------
		final String posit = String.valueOf(max);

		synchronized (mPref) {
			jsonString = mPref.getString(posit, "");

			// An empty last slot means the queue is drained, so the counter is cleared and null,
			// not an empty string, signals that there is no message.
			if ("".equals(jsonString)) {
				final SharedPreferences.Editor editor = mPref.edit();
				editor.remove(PREF_MAX_NUMBER);
				editor.commit();
				return null;
			}

			final SharedPreferences.Editor editor = mPref.edit();
			editor.remove(posit);
			editor.remove(PREF_MAX_NUMBER);
			editor.commit();
		}

		return jsonString;
	}

	/**
	 * 一通取り出す。取得された物はストックとしても消される
	 * サーバにPush通知を受信したことを伝える
	 * <p />
	 * @param client
	 */
	public String takeMessageWithNoticeToServer(JsonCacheManager client, String endpointAckUrlBase, String endpointAsynclogUrl) {

		final String jsonString = takeMessage();
		if (jsonString == null) {
			return null;
		}

		// The payload is parsed only to read its push id; the caller still gets the original JSON
		// string back.
		final BasePushMessage model = JSON.decode(jsonString, BasePushMessage.class);

		noticeToServer(model.getPushid(), client, endpointAckUrlBase, endpointAsynclogUrl);

		return jsonString;
	}

	public void noticeToServer(String pushid, JsonCacheManager client, String endpointAckUrlBase, String endpointAsynclogUrl) {

		// The push id is appended to the base URL with no separator added, the request has no
		// body, and the reply goes to the fail-over listener.
		client.requestPost(
				endpointAckUrlBase + pushid,
				BaseCacheModel.class,
				null,
				new FailOverOnLoadListener<BaseCacheModel>(mContext, client));
	}
}
