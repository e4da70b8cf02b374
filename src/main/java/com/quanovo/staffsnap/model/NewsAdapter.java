/*
 * Binds content items to list rows showing a title, a publish date, a thumbnail loaded through
 * HttpImageCacheManager and a new-item marker. getView recycles rows through a ViewHolder kept in
 * the view tag. It sets a placeholder thumbnail before requesting the thumbnail URL of the first
 * image. It asks the optional NewStatusHandler whether the item's id is new. A single
 * SimpleDateFormat built in the constructor formats every date.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsAdapter<T extends ContentModelMarker> extends ArrayAdapter<T> {
	private static final String TAG = "NewsAdapter";
	
    private LayoutInflater mInflater;
    private int mResource;
    private HttpImageCacheManager mHICM;
    private NewStatusHandler mHandler;
    private SimpleDateFormat mFormatForNews;

    private class ViewHolder {
    	public ImageView thumb;
        public ImageView newIcon;
        public TextView title;
        public TextView date;
    }

    /**
     * Callback that decides, by item id, whether a row shows the new icon; when no handler is
     * given, every row hides the icon.
     */
    public interface NewStatusHandler {
    	boolean isNew(String id);
    }

    public NewsAdapter(Context context, int resource, HttpImageCacheManager HICM, NewStatusHandler handler) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mHandler = handler;
        mFormatForNews = new SimpleDateFormat(context.getResources().getString(R.string.format_date_3));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder vh;
        if (view == null) {
            view = mInflater.inflate(mResource, null);

            vh = new ViewHolder();
            vh.newIcon = (ImageView)view.findViewById(R.id.list_row_news_image_new);
            vh.thumb = (ImageView)view.findViewById(R.id.list_row_news_image_thumb);
            vh.title = (TextView)view.findViewById(R.id.list_row_news_text_title);
            vh.date = (TextView)view.findViewById(R.id.list_row_news_text_date);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        T item = (T)getItem(position);
        if (item != null) {
            Log.d(TAG, "set image");
            vh.title.setText(item.getTitle());
            Date date = item.getPublicAtInDate();
            // The date text is written only when a date exists, so a recycled row for an item
            // without one keeps the date of its previous item.
            if (date != null) {
                String d = mFormatForNews.format(date);
                vh.date.setText(d);
            }
            // Resetting to the placeholder first keeps a recycled row from showing the previous
            // item's thumbnail while the new one loads, and leaves the placeholder when there are
            // no images.
            vh.thumb.setImageResource(R.drawable.nonimage);
            // Only the first image is used, with its URL converted by
            // S3ImageUrl.changeToThumbImage before the request; any exception is logged and the
            // placeholder stays.
            try {
            ArrayList<ImageData> i = item.getImages(); 
	            if (i != null && i.size() > 0) {
	            String imageUrl = S3ImageUrl.changeToThumbImage(i.get(0).getUrl());
	            mHICM.request(imageUrl, vh.thumb, R.anim.image_faidin);
	            }
            } catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // This runs even for a null item, which always hides the icon.
        if (mHandler == null) {
        	vh.newIcon.setVisibility(View.GONE);
        } else {
        	if (item == null || !mHandler.isNew(item.getId())) {
        		vh.newIcon.setVisibility(View.GONE);
        	} else {
        		vh.newIcon.setVisibility(View.VISIBLE);
        	}
        }
        return view;
    }
}
