/*
 * Tracks which content ids should show a "new" mark, using two SharedPreferences files. One file
 * maps pending ids to their start time in milliseconds; the other, named "consumed_" plus the same
 * name, records ids the user has already seen. An id is registered only if neither file holds it,
 * and consume() moves it from pending to consumed. checkLifeTime drops pending entries older than
 * the instance's lifetime and consumed entries older than a fixed limit. Writes lock on the
 * pending preferences object.
 */
package com.quanovo.libv2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.quanovo.libv2.model.NewIconShowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NewStatusManager {
	private static final String TAG = "NewStatusManager";
	/**
	 * 60 s × 60 × 24 × 1000 ms is one day, or 86,400,000 ms; times 60 gives 60 days.
	 */
	private static final long CONSUMED_LIFE_LIMIT = 60L * 60L * 24L * 1000L* 60L;

	private static final String CONSUMED_PREFIX = "consumed_";

	private final SharedPreferences mPref;
	private final long mLifeTime;
	private final String mPrefName;
	
	private final SharedPreferences mConsumedPref;
	private final String mConsumedPrefName;
	
	public NewStatusManager(Context ctx, String prefName,long lifeTime){

		mLifeTime = lifeTime;
		mPrefName = prefName;
		mPref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		
		mConsumedPrefName = CONSUMED_PREFIX + prefName;
		mConsumedPref = ctx.getSharedPreferences(mConsumedPrefName, Context.MODE_PRIVATE);

		// Stale entries are pruned as soon as the manager is built, so the first count() or
		// isNew() sees no expired ids.
		checkLifeTime();	
	}
	
	public void registAll(ArrayList<NewIconShowable> contents) {
		
		synchronized (mPref) {
			Editor editor = mPref.edit();
			for(NewIconShowable c : contents) {
				String id = c.getId();
				Log.d(TAG, mPrefName+" check id: "+id);
				// An id found in the consumed file is skipped, so an item already seen is not
				// marked new again until its consumed record expires.
				if(mConsumedPref.contains(id)) continue;
				if(mPref.contains(id)) continue;
				
				Date start = c.getPublicAtOrCreatedAtInDate();
				// Items without a usable date are skipped, so no entry is ever stored without a
				// start time to age it by.
				if(start == null) {
					Log.d(TAG, "irigal data: "+c.toVerboseString());
					continue;
				}
				
				Log.d(TAG, mPrefName+" ConsumedPref and Pref do not contain this id, regist it. id: "+id+", date: "+start.toLocaleString());
				// The stored value is the item's start time, which checkLifeTime later compares
				// with now minus the lifetime.
				editor.putLong(id, start.getTime());
			}
			editor.commit();
		}
		
		checkLifeTime();
	}
	
	public void regist(String id , Date start) {
		// start must not be null, because getTime() is called on it below.
		if(mConsumedPref.contains(id)) return;
		if(mPref.contains(id)) return;

		synchronized (mPref) {
			Editor editor = mPref.edit();
			editor.putLong(id, start.getTime());
			editor.commit();
		}
	}
	
	public void consume(String id) {
		
		// An id that is not pending is ignored, so consuming it twice, or consuming an unknown id,
		// does nothing.
		if(mPref.contains(id)) {
			synchronized (mPref) {
				Log.d(TAG, "consume new status, id: "+id);
				long time = mPref.getLong(id, 0);
				SharedPreferences.Editor editor = mPref.edit();
				editor.remove(id);
				editor.commit();
				
				editor = mConsumedPref.edit();
				// The original start time is carried over, so a consumed entry ages from the
				// item's start rather than from when it was consumed.
				editor.putLong(id, time);
				editor.commit();
				
			}
		}
	}
	
	
	/*
	 * new status の個数を数える
	 */
	public int count() {
		checkLifeTime();
		// Pruning first means expired ids are never counted.
		return mPref.getAll().size();
	}

	public boolean isNew(String id) {
		Log.d(TAG, "has id: "+id+" is "+ mPref.contains(id));
		return mPref.contains(id) ;
	}

	public void clear() {
		synchronized (mPref) {
			Editor editor = mPref.edit();
			editor.clear();
			editor.commit();
			
			editor = mConsumedPref.edit();
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Unlike clear(), this empties only the pending file. The removed ids are not copied into the
	 * consumed file, so a later registAll can mark them new again.
	 */
	public void forgetCurrentNewIcon() {
		synchronized (mPref) {
			Editor editor = mPref.edit();
			Set<String> ids = mPref.getAll().keySet();
			for(String id : ids) {
				editor.remove(id);
			}
			editor.commit();
		}
	}
	
	
	
	public void checkLifeTime() {
		synchronized (mPref) {
			Map<String, ?> newAll = mPref.getAll();
			Iterator<String> i = newAll.keySet().iterator();
			long limit = System.currentTimeMillis()-mLifeTime;
			Editor editor = mPref.edit();
			while(i.hasNext()) {
				String id = i.next();
				long contentLifeLimit = mPref.getLong(id, 0);
				// An entry is removed when its start time is earlier than now minus the lifetime.
				// For example, with a 7-day lifetime, an item that started 8 days ago is dropped.
				if(limit > contentLifeLimit) {
					editor.remove(id);
				}
			}
			editor.commit();
			//Consumed Pref
			i = mConsumedPref.getAll().keySet().iterator();
			// Consumed records expire by the fixed 60-day limit rather than by mLifeTime.
			limit = System.currentTimeMillis()- CONSUMED_LIFE_LIMIT;
			editor = mConsumedPref.edit();
			while(i.hasNext()) {
				String id = i.next();
				long contentLifeLimit = mConsumedPref.getLong(id, 0);
				if(limit > contentLifeLimit) {
					editor.remove(id);
				}
			}
			editor.commit();
		}
	}
	
	
	/**
	 * Logs every id and its stored time from both files and changes nothing.
	 */
	public void verbose() {
		Map<String, ?> newAll = mPref.getAll();
		Iterator<String> i = newAll.keySet().iterator();
		while(i.hasNext()) {
			String id = i.next();
			Log.d(TAG, mPrefName+" id: "+id + ", limit: " + mPref.getLong(id, 0) );
		}
		
		i = mConsumedPref.getAll().keySet().iterator();
		while(i.hasNext()) {
			String id = i.next();
			Log.d(TAG, mConsumedPrefName+" id: "+id + ", limit: " + mConsumedPref.getLong(id, 0) );
		}
	}
}
