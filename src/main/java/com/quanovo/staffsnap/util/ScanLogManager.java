/*
 * Keeps a set of scanned IDs in a SharedPreferences file opened in MODE_PRIVATE, storing each ID
 * as a key whose long value is the time in milliseconds it was added. Entries older than 30 days
 * (2,592,000,000 ms) are purged when the manager is built, on every add and on getIds. hasScanId
 * does not purge, so an expired ID still reads as present until one of those runs. Writes go
 * through commit inside a block synchronized on the preferences object.
 */
package com.quanovo.staffsnap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * スキャンしたIDを登録時刻とともに保持する Class
 */
public class ScanLogManager {
	private static final String TAG = "ScanLogManager";
	/** 有効期限 */
	private static final long one_month_time = 30L * 24 * 60 * 60 * 1000;

	private final String mPrefName;
	private final SharedPreferences mPref;

	public ScanLogManager(Context context, String prefName) {
		this.mPrefName = prefName;
		this.mPref = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		// Entries already expired at construction are gone before the first lookup.
		this.checkLifeTime();
	}

	/**
	 * コンテンツが保持されている時間をチェックし、有効期限を超えているものは削除する
	 */
	private void checkLifeTime() {
		synchronized (mPref) {
			Calendar calender = Calendar.getInstance();
			Date currentTime = calender.getTime();
			long nowTime = currentTime.getTime();
			Map<String, ?> idmap = mPref.getAll();

			Set<String> idlist = idmap.keySet();
			Iterator<String> it = idlist.iterator();

			// An entry expires once now minus its stored time exceeds the limit; an entry stamped
			// exactly 30 days ago is kept.
			long checkTime = System.currentTimeMillis();

			SharedPreferences.Editor editor = mPref.edit();

			while (it.hasNext()) {
				String id = it.next();
				long contentRegistTime = mPref.getLong(id, 0);

				// 現在時刻 - 登録されている時刻 が有効期限を超えていれば削除
				if (checkTime - contentRegistTime > this.one_month_time) {
					editor.remove(id);
				}
			}

			editor.commit();
		}

	}

	/**
	 * 指定したIDが保持されているかどうか.
	 * 
	 * @param id
	 *            チェックするID.
	 * @return 保持されていればtrue, そうでなければfalse
	 */
	public boolean hasScanId(String id) {
		return mPref.contains(id);
	}

	/**
	 * 引数のIDを現在時刻で保持リストに追加する.
	 * <p>
	 * 保持時間を更新したい場合もこのメソッドを使う.
	 * 
	 * @param id
	 *            追加するID
	 */
	public void addScanId(String id) {
		this.addScanId(id, Calendar.getInstance().getTime());
	}

	/**
	 * コンテンツをリストに追加する
	 * 
	 * @param id
	 *            コンテンツを識別するID
	 * @param start
	 *            保持を開始する時刻
	 */
	public void addScanId(String id, Date start) {
		// 有効期限を超えているコンテンツがあれば、一度削除する
		this.checkLifeTime();

		// 既にリストの中に入っているものに関しては、時刻を与えて更新する
		// （Remove してからもう一度登録する）
		if (this.hasScanId(id)) {
			// Removing first makes the contains check below false, so the put runs and the stored
			// time is replaced by start.
			this.removeScanId(id);
		}

		// コンテンツを保持していない場合は保持する
		if (!mPref.contains(id)) {
			synchronized (mPref) {
				SharedPreferences.Editor editor = mPref.edit();
				editor.putLong(id, start.getTime());
				editor.commit();
			}
		}
	}

	/**
	 * 指定したIDを削除する
	 * 
	 * @param id
	 *            コンテンツのID
	 */
	private void removeScanId(String id) {
		// 登録されていれば消す
		if (mPref.contains(id)) {
			synchronized (mPref) {
				Log.d(TAG, "remove scan id, id: " + id);
				SharedPreferences.Editor editor = mPref.edit();
				editor.remove(id);
				editor.commit();
			}
		}
	}

	/**
	 * 有効期限を超えたIDを削除する。一覧は返さず、常にnullを返す
	 * @return null
	 */
	public ArrayList<String> getIds(){
		// 有効期限を超えているコンテンツがあれば、削除する。
		checkLifeTime();
		
		return null;
	}

}
