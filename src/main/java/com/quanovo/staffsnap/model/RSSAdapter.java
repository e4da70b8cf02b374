/*
 * Binds RSSItem entries to list rows showing the title, publish date, thumbnail, description with
 * HTML tags removed, new marker and creator. getView recycles rows through a ViewHolder kept in
 * the view tag and fills them from the item at the given position. Thumbnails come from the first
 * image through HttpImageCacheManager. One placeholder is shown while an image is pending and
 * another when an item has no images. Dates use a single SimpleDateFormat built in the constructor
 * from a resource pattern.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RSSAdapter extends ArrayAdapter<RSSItem> {
	private static final String TAG = "RSSAdapter";

    private LayoutInflater mInflater;
    private int mResource;
	private HttpImageCacheManager mHICM;
	private NewStatusHandler mHandler;
	private SimpleDateFormat mFormatForNews;
	private String mBaseURL;

	/**
	 * Caches the row's views; logo, logoPb and pb are never set and stay null.
	 */
	private class ViewHolder {
		public ImageView thumb;
		public ImageView logo;
		public ProgressBar logoPb;
		public ImageView newIcon;
		public TextView title;
		public TextView date;
		public TextView detail;
		public TextView media;
		public ProgressBar pb;
	}

	public interface NewStatusHandler {
		boolean isNew(String id);
	}

	public RSSAdapter(Context context, int resource, HttpImageCacheManager HICM, NewStatusHandler handler, String baseURL) {
		super(context, resource);
        mInflater = LayoutInflater.from(context);
		mResource = resource;
		mHICM = HICM;
		mHandler = handler;
        mFormatForNews = new SimpleDateFormat(context.getResources().getString(R.string.format_date));
		mBaseURL = baseURL;
		mInflater.inflate(mResource, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;
		if (view == null) {
			view = mInflater.inflate(mResource, null);

			vh = new ViewHolder();
			vh.thumb = (ImageView) view
					.findViewById(R.id.list_row_rss_image_thumb);
			vh.logo = null;
			vh.logoPb = null;
			vh.newIcon = (ImageView) view
					.findViewById(R.id.list_row_rss_image_new);
			vh.title = (TextView) view.findViewById(R.id.list_row_rss_text_title);
			vh.date = (TextView) view.findViewById(R.id.list_row_rss_text_date);
			vh.detail = (TextView) view.findViewById(R.id.list_row_rss_text_detail);
			vh.media = (TextView) view.findViewById(R.id.list_row_rss_text_media);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		RSSItem item = getItem(position);
		Log.d(TAG, "item verbose: " + item);
		// Nothing is written for a null item, so a recycled row keeps its old content.
		if (item != null) {
			Log.d(TAG, "set image");
			vh.title.setText(item.getTitle());
			Date date = item.getPubDateInDate();
			// A missing publish date leaves the date text unchanged, so a recycled row keeps its
			// previous item's date.
			if (date != null) {
				String d = mFormatForNews.format(date);
				vh.date.setText(d);
			}
			try {
			List<ImageData> i = item.getImages();

				// With images, the nonimage placeholder shows until the first image's URL loads;
				// without images, thumb_empty is shown instead. Any exception is logged and leaves
				// the last image that was set.
				if (i != null && i.size() > 0) {
					vh.thumb.setImageResource(R.drawable.nonimage);
					String imageUrl = i.get(0).getUrl();
					Log.d("TEST" ,"iamge:" + imageUrl);
					mHICM.request(imageUrl, vh.thumb,
							R.anim.image_faidin, false);
				} else {
					vh.thumb.setImageResource(R.drawable.thumb_empty);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			vh.detail.setText(item.getDescriptionHtmlTagRemover());

			// INVISIBLE rather than GONE keeps the icon's space in the layout; a null handler
			// marks no item as new.
			if (mHandler == null) {
				vh.newIcon.setVisibility(View.INVISIBLE);
			} else {
				if (!mHandler.isNew(item.getId())) {
					vh.newIcon.setVisibility(View.INVISIBLE);
				} else {
					vh.newIcon.setVisibility(View.VISIBLE);
				}
			}

			vh.media.setText(item.getCreator());
		}
		return view;
	}

	private class Item {
	}
}
