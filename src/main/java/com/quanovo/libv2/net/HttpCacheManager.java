/*
 * Downloads image URLs on a fixed thread pool, saves each response body as a temp file, and
 * records the URL-to-path mapping in a SharedPreferences file that acts as the cache index.
 * request answers a cached URL at once. Otherwise it queues one DownloadTask per URL and parks any
 * further listeners for that URL in mRequests. The download thread writes the file, then posts to
 * mHandler, which records the path and notifies every waiting listener, or reports failure through
 * removeLiseners. The instance and its storage directory are process-wide statics fixed by the
 * first getInstance call.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.quanovo.libv2.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpResponseException;

public class HttpCacheManager {

	private static final String TAG = "HttpCacheManager";
	private final Context mContext;
	/**
	 * Set once, by whichever getInstance overload builds the instance; every temp file is created
	 * here.
	 */
	private static File sStorageDir;
	private final Handler mHandler;
	private final ExecutorService mExecutor;
	/**
	 * Cache index: each key is a requested URL and its value is the path string of the temp file
	 * holding that URL's body.
	 */
	private final SharedPreferences mHasFiles;
	/**
	 * A key is present while a download for that URL is queued or running, so later requests for
	 * the same URL join its list instead of starting another task.
	 */
	private final ConcurrentHashMap<String, ArrayList<OnLoadListener>> mRequests;
	private static HttpCacheManager sInstance = null;

	/**
	 * Reported to every listener so it knows whether paths point to external storage; fixed by the
	 * first getInstance call.
	 */
	private static volatile boolean mIsUsingSDCard = false;

	/**
	 * Only the first call of either overload constructs; later calls return the same instance and
	 * ignore all their arguments.
	 */
	public static HttpCacheManager getInstance(Context _context,String preferenceName, int poolSize) {
		if (sInstance == null) {
			sInstance = new HttpCacheManager(_context,preferenceName,poolSize);
			mIsUsingSDCard = false;
			sStorageDir = sInstance.makeDir("cache",mIsUsingSDCard);
		}
		return sInstance;
	}

	public static HttpCacheManager getInstance(Context _context,
			String preferenceName, int poolSize, String _SDCardPath) {
		if (sInstance == null) {
			sInstance = new HttpCacheManager(_context,preferenceName,poolSize);
			mIsUsingSDCard = true;
			// checkStoragePath gives the directory a leading and trailing slash, so "myapp/img"
			// becomes the external storage root followed by "/myapp/img/".
			sStorageDir = sInstance.makeDir(Environment
					.getExternalStorageDirectory()
					+ checkStoragePath(_SDCardPath), mIsUsingSDCard);
		}
		return sInstance;
	}

	/**
	 * Runs on an executor thread with the open response stream; disk writes happen here, while
	 * bookkeeping and callbacks are posted to mHandler.
	 */
	private final RestfulClient.OnAccessListener mOnAccessListener = new RestfulClient.OnAccessListener() {

		@Override
		public void onAccess(final BufferedInputStream is, final String url) {
			try {
				final File tempPath = File.createTempFile("tempimage_", "",
						sStorageDir);
				final BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(tempPath));
				final byte[] buffer = new byte[1024];
				long total = 0;
				int count = is.read(buffer);
				// Copies until read returns -1, writing only the bytes each read filled.
				for (total += count; count != -1; total += count) {
					bos.write(buffer, 0, count);
					count = is.read(buffer);
				}
				bos.close();
				Log.d(TAG, "download finished from " + url + " : " + total	+ " bytes.");
				// The index write and the listener removal happen together on the handler thread,
				// so a URL is never absent from both mRequests and mHasFiles once its file is
				// written.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						final SharedPreferences.Editor editor = mHasFiles.edit();
						editor.putString(url, tempPath.toString());
						editor.commit();
						final ArrayList<OnLoadListener> liseners = mRequests.remove(url);
						if (liseners != null) {
							for (final HttpCacheManager.OnLoadListener l : liseners) {
								l.onLoadPath(url, tempPath.toString(), mIsUsingSDCard);
								// An OnLoadListener2 receives both callbacks, the four-argument
								// one with cached set to false because the file was just
								// downloaded.
								if (l instanceof HttpCacheManager.OnLoadListener2)
									((HttpCacheManager.OnLoadListener2) l).onLoadPath(
											url, tempPath.toString(), false,
											mIsUsingSDCard);
							}
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Any failure while creating or writing the file still clears the waiting
				// listeners with onFailDownload, so none is left pending.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						HttpCacheManager.this.removeLiseners(url);
					}
				});
			}
			return;
		}
	};

	private HttpCacheManager(Context _context,String preferenceName,int poolSize) {
		mContext = _context;
		// A Handler built with no argument uses the constructing thread's Looper, so every posted
		// callback runs on that thread.
		mHandler = new Handler();
		mExecutor = Executors.newFixedThreadPool(poolSize);
		mHasFiles = mContext.getSharedPreferences(preferenceName, 0);
		mRequests = new ConcurrentHashMap<String, ArrayList<OnLoadListener>>();
	}

	public boolean isExternalStorageAvailable() {
		boolean state = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			state = true;
		}
		return state;
	}

	public boolean isExternalStorageReadOnly() {
		boolean state = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			state = true;
		}
		return state;
	}

	/**
	 * Private mode opens an app-internal directory named path; external mode uses path as a full
	 * filesystem path. A RuntimeException is thrown if the directory is missing and cannot be
	 * created.
	 */
	private File makeDir(String path, boolean isUsingSDCard) {
		File dir;
		if (isUsingSDCard) {
			dir = new File(path);
		} else {
			dir = mContext.getDir(path, 0);
		}

		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				throw new RuntimeException("Can not create " + path);
			}
		}
		return dir;
	}

	private static String checkStoragePath(String path) {
		String pathBuilder = path;
		if (!pathBuilder.endsWith("/")) {
			pathBuilder = pathBuilder + "/";
		}

		if (!pathBuilder.startsWith("/")) {
			pathBuilder = "/" + pathBuilder;
		}
		return pathBuilder;
	}

	/**
	 * Drops index entries whose file no longer exists, committing once per dropped entry; files
	 * themselves are never touched.
	 */
	public void checkUpCacheFiles() {
		Map<String,?> files = mHasFiles.getAll();
		
		for (String url : files.keySet()) {
			String tempPath = (String) files.get(url);
			if(tempPath == null || tempPath.equals("")){
				continue;
			}
			
			File file = new File(tempPath);
			if(!file.exists()){
				SharedPreferences.Editor editor = mHasFiles.edit();
				editor.remove(url);
				editor.commit();
			}
		}
	}

	/**
	 * aliveTime is in milliseconds, so 86400000 deletes files last modified over a day ago.
	 * Entries whose file is already gone are dropped as well, all in one commit.
	 */
	public synchronized void deleteCacheBefore(long aliveTime) {
		long piriodTime = System.currentTimeMillis() - aliveTime;
		Map<String,?> files = mHasFiles.getAll();
		SharedPreferences.Editor editor = mHasFiles.edit();
		for (String url : files.keySet()) {
			String tempPath = (String)files.get(url);
			Log.d(TAG,"delete target cache file: " + tempPath);
			if(tempPath == null || tempPath.equals("")){
				continue;
			}
			
			File file = new File(tempPath);
			Log.d(TAG,"delete target cache file: " + tempPath);
			if(file.exists()){
				if(file.lastModified() < piriodTime){
					file.delete();
					editor.remove(url);
				}
			}else{
				editor.remove(url);
			}
		}
		editor.commit();
	}
	
	/**
	 * Entries with a null or empty path are skipped, so they stay in the index.
	 */
	public synchronized void deleteAllCache(){
		Map<String,?> files = mHasFiles.getAll();
		SharedPreferences.Editor editor = mHasFiles.edit();
		for (String url : files.keySet()) {
			String tempPath = (String)files.get(url);
			Log.d(TAG,"delete target cache file: " + tempPath);
			if(tempPath == null || tempPath.equals("")){
				continue;
			}
			
			File file = new File(tempPath);
			if(file.exists()){
				file.delete();
			}
			editor.remove(url);
		}
		editor.commit();
	}

	public int countCacheFiles() {
		return mHasFiles.getAll().size();
	}

	/**
	 * A null listener skips the cache lookup, so a download is queued even for a URL already in
	 * the index.
	 */
	public void request(final String url, final OnLoadListener onLoadListener) {
		if (!mHasFiles.contains(url) || onLoadListener == null) {
			if (url != null && !"".equals(url)) {
				Uri uri = Uri.parse(url);
				String filenameBase = uri.getLastPathSegment();
				String filename = null;
				if (filenameBase != null)
					filename = filenameBase.toLowerCase();
				if (uri != null && filenameBase != null
						&& filename != null
						&& (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".gif"))) {
					// Joining an in-flight download adds the listener without queuing a second
					// task.
					if (mRequests.containsKey(url)) {
						ArrayList<OnLoadListener> liseners = mRequests.get(url);
						if (onLoadListener != null)
							liseners.add(onLoadListener);
					} else {
						ArrayList<OnLoadListener> liseners = new ArrayList<OnLoadListener>();
						if (onLoadListener != null)
							liseners.add(onLoadListener);
						mRequests.put(url, liseners);
						mExecutor.execute(new DownloadTask(uri, mOnAccessListener));
					}
					Log.d(TAG, "queued:" + url);

				} else {
					Log.d(TAG, "reject:" + url);
					if (onLoadListener != null)
						onLoadListener.onFailDownload(url, "URL do not have image file(.png or .jpg or .jpeg or .gif)");
				}

			} else {
				Log.d(TAG, "reject:" + url);
				if (onLoadListener != null)
					onLoadListener.onFailDownload(url, "URL is empty");
			}

		} else {
			// Cache hit: the listener is called synchronously on the caller's thread with the
			// stored path, and cached is true for an OnLoadListener2.
			onLoadListener.onLoadPath(url, mHasFiles.getString(url, null),	mIsUsingSDCard);
			if (onLoadListener instanceof HttpCacheManager.OnLoadListener2){
				((HttpCacheManager.OnLoadListener2) onLoadListener).onLoadPath(
					url,
					mHasFiles.getString(url, null),
					true,
					mIsUsingSDCard);
			}
		}

	}

	public void shutdown() {
		mExecutor.shutdown();
	}

	/**
	 * Fails and forgets every listener waiting on url; after this a new request for url starts a
	 * fresh download.
	 */
	private void removeLiseners(final String url) {
		final ArrayList<OnLoadListener> liseners = mRequests.remove(url);
		if (liseners != null) {
			for (final HttpCacheManager.OnLoadListener l : liseners) {
				l.onFailDownload(url, "HTTP not success");
			}
		}
	}

	private class DownloadTask implements Runnable {
		private final Uri mUrl;
		private final RestfulClient.OnAccessListener mLisener;

		public DownloadTask(final Uri url, final RestfulClient.OnAccessListener lisener) {
			this.mUrl = url;
			this.mLisener = lisener;
		}

		@Override
		public void run() {
			final String url = this.mUrl.toString();
			Log.d(TAG, "begin to download: [" + url + "]");
			try {
				final RestfulClient client = new RestfulClient();
				// The shared access listener is passed on, so a successful response is written to
				// disk by mOnAccessListener.
				client.get(url, null, this.mLisener);
			} catch (final Exception e) {
				if (e instanceof HttpResponseException) {
					final HttpResponseException hre = (HttpResponseException) e;
					Log.e(TAG, hre.getMessage(), hre);
				} else {
					Log.e(TAG, e.getMessage(), e);
				}
				// Any exception from the request clears the listeners on the handler thread, the
				// same as a write failure.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						HttpCacheManager.this.removeLiseners(url);
					}
				});
			}
		}
	}

	/**
	 * The boolean returned by onLoadPath is ignored by every caller in this class.
	 */
	public interface OnLoadListener {
		public boolean onLoadPath(String url, String path, boolean isUsingSDCard);

		public void onFailDownload(String url, String message);
	}

	public interface OnLoadListener2 extends HttpCacheManager.OnLoadListener {
		/**
		 * cached is true when the path comes from an already cached file,
		 * false when it was just downloaded.
		 */
		public boolean onLoadPath(String url, String path, boolean cached, boolean isUsingSDCard);
	}

}
