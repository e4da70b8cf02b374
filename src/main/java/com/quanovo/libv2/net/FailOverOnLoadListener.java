/*
 * Handles failed JsonCacheManager loads. For failures whose message mentions
 * "/register_provisional", it reads the JSON after "body: " and shows a maintenance toast, with an
 * end time when one is given. Any other failure gets a generic connection toast. It then records
 * the URL in the async failover log, setting the sync flag when the access was a POST. The other
 * callbacks do nothing.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.util.ISO8601Parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class FailOverOnLoadListener<T extends BaseCacheModel> implements
		JsonCacheManager.OnLoadListener<T> {

	private static final float[] retryTime = { 0.5f, 1, 2, 3, 4, 8 };

	private final Context mContext;
	private final JsonCacheManager mClient;

	public FailOverOnLoadListener(Context context, JsonCacheManager client) {
		mContext = context;
		mClient = client;
	}

	public void onLoad(String url, T model) {
	}

	public void onFailAccess(String url, String message, int httpResponseCode,
			boolean isPostAccess) {
		// メンテナンス情報の場合
		if (message.indexOf("/register_provisional") != -1) {

			// Example: the message "... body: {\"maintenance_undergoing\":true}" gives resultJson
			// = "{\"maintenance_undergoing\":true}".
			String resultJson = null;
			if (-1 != message.indexOf("body: ")) {
				int index = message.indexOf("body: ");
				resultJson = message.substring(index + "body: ".length());
			}
			Map<String, Object> map = JSON.decode(resultJson);

			// This early return also skips the failover logging at the end of the method.
			if (map == null) {
				return;
			}

			// A register_provisional failure without maintenance_undergoing set to true shows no
			// toast but is still logged.
			Boolean isMaintenance = (Boolean) map.get("maintenance_undergoing");
			if (Boolean.TRUE.equals(isMaintenance)) {

				// もし、メンテナンス終了時間があればそれを表示、なければ一般的な対応表記
				StringBuilder builder = new StringBuilder();
				String endTime = (String) map.get("maintenance_end");
				if (TextUtils.isEmpty(endTime)) {
					builder.append("現在緊急システムメンテナンス中のため、この機能はご利用いただけません。しばらくお待ち下さい。");
				} else {

					// The parsed end time is shown as month, day and hour:minute in the device's
					// default time zone.
					String DATE_PATTERN_ISO8601 = "MM月dd日HH:mm";
					Date date = ISO8601Parser.parse(endTime);
					String dateMessage = new SimpleDateFormat(
							DATE_PATTERN_ISO8601).format(date);
					builder.append("現在システムメンテナンス中のため、恐れ入りますが、");
					builder.append(dateMessage);
					builder.append("以降にご利用ください。");

				}

				if (null != builder && null != mContext) {
					Toast toast = Toast.makeText(mContext, builder.toString(),
							Toast.LENGTH_LONG);
					toast.show();
				}

			}

		} else {

			if (null != mContext) {
				Toast toast = Toast
						.makeText(mContext, "サーバと通信出来ませんでした。電波状況が良い場所に移動してお試しください", Toast.LENGTH_LONG);
				toast.show();
			}
		}

		// POST failures use the variant that also sets the logger's sync-needed flag.
		if (isPostAccess) {
			mClient.addFailoverAsyncLogWithSyncFlag(url);
		} else {
			mClient.addFailoverAsyncLog(url);
		}
	}

	public void onUnauthorizedAccess() {
	}

	public void onServiceUnavailable() {
	}
}
