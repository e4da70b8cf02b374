/*
 * Loads remote images into ImageViews on top of the shared HttpCacheManager singleton. request
 * optionally rewrites the URL with a size suffix chosen from the screen width, tags the view with
 * that URL, and records an ImageRequestSet under it. It then asks the cache manager for the file.
 * When the file path arrives, mListener decodes it with RGB_565 options and hands the bitmap to
 * each receiver whose view still carries the same tag, or to its OnLoadImageListener. Receivers
 * for a URL are kept until its first completion or failure and are then dropped.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.URLBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class HttpImageCacheManager {
	private static final int THREAD_POOL_SIZE = 3;

	private static final String TAG = "HttpImageCacheManager";

	/**
	 * Shared singleton; the "image_cache" preference name and pool size take effect only if this
	 * constructor is the first to create it.
	 */
	private final HttpCacheManager mHCM;

	/**
	 * Receivers waiting on each resolved URL. Entries are removed on the first success or failure
	 * callback for that URL.
	 */
	private final HashMap<String, ArrayList<ImageRequestSet>> mRequestedUrlAndReceivers;

	/**
	 * Registered as an OnLoadListener2, so the four-argument onLoadPath does all the work and the
	 * three-argument one is a no-op.
	 */
	private final HttpCacheManager.OnLoadListener mListener = new HttpCacheManager.OnLoadListener2() {

		@Override
		public boolean onLoadPath(final String url, final String path,
				final boolean cache, final boolean isUsingSDCard) {
			final ArrayList<ImageRequestSet> sets = HttpImageCacheManager.this.mRequestedUrlAndReceivers.get(url);
			Bitmap bitmap ;
			if (sets != null) {
				for (final ImageRequestSet set : sets) {
					final ImageView iv = set.image;
					if (iv != null) {
						// The tag was set to the resolved URL in request. A view since reused for
						// another URL carries a different tag and must not receive this bitmap.
						final String checkUrl = (String) iv.getTag();
						Log.d(TAG, "downloaded url: " + url + ", checkUrl: " + checkUrl);
						if (url.equals(checkUrl)) {
							bitmap = BitmapFactory.decodeFile(path,HttpImageCacheManager.this.mOptions);
							// A listener returning true takes over display and stops delivery to
							// the remaining receivers; the URL's entry is still removed below.
							if(set.listener != null && set.listener
									.onLoadImage(bitmap, cache, url, set.image, set.progress, set.animation)){
								break;
							}
							if (set.progress != null) {
								set.progress.setVisibility(View.INVISIBLE);
							}
							iv.setImageBitmap(bitmap);
							iv.setVisibility(View.VISIBLE);
							// Fresh downloads are animated; bitmaps served from the cache appear
							// without animation.
							if (set.animation != null && !cache) {
								iv.setAnimation(set.animation);
							}
							Log.d(TAG, "image set and visible");
						} else {
							// A listener returning true from onFailDownload also ends the loop for
							// this URL.
							if(set.listener == null || !set.listener.onFailDownload(url,
									set.image, set.progress, set.animation)){
								Log.d(TAG, "skipped: " + url
										+ ", why: This ImageView is used by other image's URL");
							} else {
								break;
							}
						}
					} else {
						// A receiver with no view gets a decoded bitmap only if it has a listener;
						// true stops the loop, false moves on.
						if(set.listener != null) {
							bitmap = BitmapFactory.decodeFile(path,HttpImageCacheManager.this.mOptions);
							if(set.listener == null || !set.listener
									.onLoadImage(bitmap, cache, url, set.image, set.progress, set.animation)){
								continue;
							}
							break;
						}
						
					}
				}
				// The entry is dropped even when the loop ended early, so receivers after a break
				// are never notified.
				HttpImageCacheManager.this.mRequestedUrlAndReceivers.remove(url);
			}
			return true;
		}

		@Override
		public boolean onLoadPath(final String url, final String path,
				final boolean isUsingSDCard) {
			return false;
		}

		@Override
		public void onFailDownload(final String url, final String message) {
			Log.d(TAG, "stoped loading: " + url + ", why:" + message);
			final ArrayList<ImageRequestSet> sets = HttpImageCacheManager.this.mRequestedUrlAndReceivers
					.remove(url);
			if (sets != null) {
				for (final ImageRequestSet set : sets) {
					if(set.listener != null && set.listener.onFailDownload(url, set.image, set.progress, set.animation))
						break;
				}
			}
		}
	};

	private Context context;

	public enum ImageSize {
		/**
		 * Widths are pixel thresholds for screen matching, and suffixes are appended to image file
		 * names; Undefined means no resizing.
		 */
		Undefined(-1, ""), XS(160, "_xs"), S(320, "_s"), M(640, "_m"), L(1280,"_l");

		private final int width;
		private final String suffix;

		private ImageSize(final int width, final String suffix) {
			this.width = width;
			this.suffix = suffix;
		}

		public int getWidth() {
			return this.width;
		}

		public String getSuffix() {
			return this.suffix;
		}

		/**
		 * Leaves url unchanged for Undefined, or when URLBuilder's file name already ends with any
		 * size suffix. Otherwise it appends this size's suffix to that file name, so converting
		 * with M turns a name "photo" into "photo_m".
		 */
		public String convert(String url) {
			if (!this.equals(Undefined)) {
				final URLBuilder urlBuilder = new URLBuilder(url);
				for (final ImageSize imageSize : values()) {
					// Undefined is skipped because its empty suffix would match every file name.
					if (!imageSize.equals(Undefined)) {
						if (urlBuilder.getFileName().endsWith(
								imageSize.getSuffix())) {
							return url;
						}
					}
				}
				urlBuilder
						.setFileName(urlBuilder.getFileName() + this.getSuffix());
				url = urlBuilder.toString();
			}
			return url;
		}

		private static ImageSize[] valuesOrderBySize = null;

		/**
		 * Lazily built and cached, ordered by width: Undefined, XS, S, M, L.
		 */
		public static synchronized ImageSize[] valuesOrderBySize() {
			if (valuesOrderBySize != null)
				return valuesOrderBySize;

			// A TreeSet drops elements its comparator finds equal; every width here is distinct,
			// so all five are kept.
			final Set<ImageSize> set = new TreeSet<ImageSize>(
					new Comparator<ImageSize>() {
						@Override
						public int compare(final ImageSize lhs,final ImageSize rhs) {
							return lhs.getWidth() - rhs.getWidth();
						}
					});
			for (final ImageSize imageSize : values()) {
				set.add(imageSize);
			}
			valuesOrderBySize = set.toArray(new ImageSize[0]);

			return valuesOrderBySize;
		}
	};

	/**
	 * One receiver of a download: optional view, progress indicator, listener and animation.
	 */
	private class ImageRequestSet {
		public ImageView image;
		public View progress;
		public OnLoadImageListener listener;
		public Animation animation;
	}

	private ImageSize imageSize = ImageSize.Undefined;

	/**
	 * Shared decode options: 16-bit RGB_565 pixels, purgeable bitmaps, and the source density set
	 * to the screen's dpi.
	 */
	private BitmapFactory.Options mOptions;
	
	public HttpImageCacheManager(Context context) {
		this(context, true, THREAD_POOL_SIZE);
		this.context = context;
	}

	public HttpImageCacheManager(Context context, int thread_pool_size) {
		this(context, true, thread_pool_size);
		this.context =context;
	}

	public HttpImageCacheManager(Context context, boolean autoResize) {
		this(context, autoResize, THREAD_POOL_SIZE);
		this.context = context;
	}

	/**
	 * With autoResize, picks the smallest size at least as wide as the display. A 720-pixel screen
	 * skips S (320) and M (640) and gets L (1280); a screen wider than 1280 keeps Undefined.
	 */
	public HttpImageCacheManager(final Context context, final boolean autoResize, final int thread_pool_size) {
		this.context = context;
		this.mHCM = HttpCacheManager.getInstance(context, "image_cache", thread_pool_size);
		this.mRequestedUrlAndReceivers = new HashMap<String, ArrayList<ImageRequestSet>>();

		if (autoResize) {
			try {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				@SuppressWarnings("deprecation")
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				for (ImageSize imageSize : ImageSize.valuesOrderBySize()) {
					if (imageSize.getWidth() >= width) {
						this.imageSize = imageSize;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG,e.getMessage());
			}
		}
		
		this.mOptions = new BitmapFactory.Options();
		this.mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		this.mOptions.inPurgeable = true;
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.mOptions.inDensity = dm.densityDpi;
	}

	public void deleteCacheBefore(int aliveDays) {
		// Casting to long first avoids int overflow: 30 days is 2592000000 ms, which exceeds the
		// int range.
		long aliveTime = (long)aliveDays * 24L * 60L* 60L* 1000L;
		this.mHCM.deleteCacheBefore(aliveTime);
	}
	
	public void deleteAllCache(){
		this.mHCM.deleteAllCache();
	}

	public ImageSize getImageSize() {
		return imageSize;
	}

	public void setImageSize(final ImageSize imageSize) {
		this.imageSize = imageSize;
	}

	public void request(String url){
		this.request(url, null, null,null,null,true);
	}
	
	public void request(String url, boolean autoResize) {
		this.request(url, null, null, null, null, autoResize);
	}

	public void request(String url, OnLoadImageListener listener) {
		this.request(url, null, null, null, listener, true);
	}

	public void request(String url, OnLoadImageListener listener,
			boolean autoResize) {
		this.request(url, null, null, null, listener, autoResize);
	}

	public void request(String url, ImageView iv) {
		this.request(url, iv, null, null, null, true);
	}

	public void request(String url, ImageView iv, boolean autoResize) {
		this.request(url, iv, null, null, null, autoResize);
	}

	public void request(String url, ImageView iv, OnLoadImageListener listener) {
		this.request(url, iv, null, null, listener, true);
	}

	public void request(String url, ImageView iv,
			OnLoadImageListener listener, boolean autoResize) {
		this.request(url, iv, null, null, listener, autoResize);
	}

	public void request(String url, ImageView iv, View progress) {
		this.request(url, iv, progress, null, null, true);
	}

	public void request(String url, ImageView iv, View progress,
			boolean autoResize) {
		this.request(url, iv, progress, null, null, autoResize);
	}

	public void request(String url, ImageView iv, View progress,
			OnLoadImageListener listener) {
		this.request(url, iv, progress, null, listener, true);
	}
	
	public void request(String url, ImageView iv,
			View progress, OnLoadImageListener listener, boolean autoResize) {
		this.request(url, iv, progress, null, listener, autoResize);
	}
	
	public void request(String url, ImageView iv, int animId) {
		this.request(url, iv, null, animId, null);
	}

	public void request(String url, ImageView iv, int animId, boolean autoResize) {
		this.request(url, iv, null, animId, null, autoResize);
	}
	
	public void request(String url, ImageView iv,
			int animId, OnLoadImageListener listener) {
		this.request(url, iv, null, animId, listener);
	}
	
	public void request(String url, ImageView iv,
			int animId, OnLoadImageListener listener, boolean autoResize) {
		this.request(url, iv, null, animId, listener, autoResize);
	}

	public void request(String url, ImageView iv, View progress,int animId) {
		this.request(url, iv, progress, animId, null);
	}

	public void request(String url, ImageView iv, View progress,int animId, boolean autoResize) {
		this.request(url, iv, progress, animId, null, autoResize);
	}

	/**
	 * autoResize is always true on this path.
	 */
	public void request(String url, ImageView iv, View progress, int animId,
			OnLoadImageListener listener) {
		Animation animation = AnimationUtils.loadAnimation(context, animId);
		this.request(url, iv, progress, animation, listener, true);
	}

	public void request(String url, ImageView iv, View progress, int animId,
			OnLoadImageListener listener, boolean autoResize) {
		Animation animation = AnimationUtils.loadAnimation(context, animId);
		this.request(url, iv, progress, animation, listener, autoResize);
	}

	/**
	 * A null url is ignored. The progress view is shown at once and hidden again only by a
	 * successful bitmap delivery.
	 */
	public void request(String url, ImageView iv, View progress,
			Animation animation, OnLoadImageListener listener, boolean autoResize) {
		if(url == null){
			return;
		}
		
		String resized = url;
		if(autoResize)
			resized =this.imageSize.convert(url);

		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}

		if (iv != null) {
			// The tag carries the resolved, possibly resized URL, matching the key used in
			// mRequestedUrlAndReceivers.
			iv.setTag(resized);
		}

		final ImageRequestSet set = new ImageRequestSet();
		set.image = iv;
		set.progress = progress;
		set.animation = animation;
		set.listener = listener;

		this.addReceivers(resized, set);
	}

	/**
	 * Receivers are registered before calling the cache manager, because a cache hit calls
	 * mListener synchronously inside mHCM.request.
	 */
	private void addReceivers(final String url,
			final ImageRequestSet set) {
		ArrayList<ImageRequestSet> sets = null;
		if ((sets = this.mRequestedUrlAndReceivers.get(url)) != null) {
			boolean notfound = true;
			for (final ImageRequestSet s : sets) {
				// Matches by view identity, so a repeat request for the same view, or a second
				// request with no view, is not added again.
				if (s.image == set.image) {
					notfound = false;
					break;
				}
			}
			if(notfound)
				sets.add(set);
		} else {
			sets = new ArrayList<ImageRequestSet>();
			sets.add(set);
			this.mRequestedUrlAndReceivers.put(url, sets);
		}
		// Called on every request; while a download is in flight, mListener is appended to the
		// waiting list again, and later deliveries find the entry already removed.
		this.mHCM.request(url, this.mListener);
	}

	public void shutdown() {
		this.mHCM.shutdown();
	}

	/**
	 * Returning true from either method stops the remaining receivers for that URL from being
	 * handled.
	 */
	public interface OnLoadImageListener {
		boolean onLoadImage(Bitmap bitmap, boolean cache, String url, ImageView image, View progress, Animation animation);
		boolean onFailDownload(String url, ImageView image, View progress, Animation animation);
	}
}
