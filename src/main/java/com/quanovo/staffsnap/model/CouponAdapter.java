/*
 * Binds coupon entries to list rows in one of two row layouts, chosen by the layout resource
 * passed to the constructor. getView inflates or recycles a row, caches its child views in a
 * ViewHolder, then fills the title, thumbnail, new-marker and a status line from the item's before
 * state and its start and limit dates. The NewStatusHandler decides whether the new-marker shows.
 * The optional RequestPoolManager, when given, replaces the item's own shown flag in choosing the
 * status text.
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
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.R;

import java.util.Date;

public class CouponAdapter extends ArrayAdapter<CouponModel.CouponData> {
	private final static String TAG = "CouponAdapter";
    private final int mResource;
    private final LayoutInflater mInflater;
    private final HttpImageCacheManager mHICM;
    private final NewStatusHandler mHandler;
    private final RequestPoolManager mRPM;
    private final Context mContext;
    /**
     * Asked per row, by coupon id, whether to show the new-marker; true makes it visible.
     */
    public interface NewStatusHandler {
    	public boolean isNew(String id);
    }
    /**
     * Leaves mRPM null, so the status text uses only the item's own isShown flag.
     */
    public CouponAdapter(Context context, int resource, HttpImageCacheManager HICM, NewStatusHandler handler) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mHandler = handler;
        mContext = context;
        mRPM = null;
    }
    
    public CouponAdapter(Context context, int resource, HttpImageCacheManager HICM, NewStatusHandler handler, RequestPoolManager rpm) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mHandler = handler;
        mContext = context;
        mRPM = rpm;
    }
    

    
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById; newIcon
	 * stays null for the member-extra layout, and getView checks for that before touching it.
	 */
	private class ViewHolder {
		public ImageView thumb;
		public TextView title;
		public TextView shopName;
		public TextView date;
		public ImageView newIcon;

	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;

      		ViewHolder vh;
       	if (view == null) {
        	// Each branch below looks up the ids of its own layout; since mResource is fixed for
        	// the adapter, a recycled row carries the holder built for the same layout.
        	view = mInflater.inflate(mResource, null);
        	vh = new ViewHolder();
        	
        	if(R.layout.list_row_coupon2 == mResource) {
        		vh.thumb = (ImageView) view.findViewById(R.id.list_row_coupon_image_thumb);
        		vh.newIcon = (ImageView) view.findViewById(R.id.list_row_coupon_image_new);
        		vh.title = (TextView) view.findViewById(R.id.list_row_coupon_text_title);
        		vh.date = (TextView) view.findViewById(R.id.list_row_coupon_text_date);
        	}
        	if(R.layout.list_row_member_extra == mResource) {
        		vh.thumb = (ImageView) view.findViewById(R.id.list_row_member_extra_image_thumb);
        		vh.newIcon = null;
        		vh.title = (TextView) view.findViewById(R.id.list_row_member_extra_text_title);
        		vh.date = (TextView) view.findViewById(R.id.list_row_member_extra_text_date);
        	}
            view.setTag(vh);
        } else {
        	vh = (ViewHolder) view.getTag();
        }
        
        CouponModel.CouponData item = getItem(position);
        // Text and image come from the before state; getAfter is not read here.
        CouponModel.CouponState state = item != null ? item.getBefore() : null;
        Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));
        if (item != null) {
            Log.d(TAG, "set image");
            try {
            	vh.title.setText(state.getTitle());

                // The placeholder is set first so a recycled row does not keep the previous
                // coupon's image while the new one loads.
                vh.thumb.setImageResource(R.drawable.nowloading);
                // An image failure is caught here on its own, so the new-marker and status text
                // below are still set.
                try{
                	
					String imageUrl = S3ImageUrl.changeToDefaultImage(state.getImageurl());
					mHICM.request(imageUrl, vh.thumb, R.anim.image_faidin);
				} catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}

                if(vh.newIcon != null) {
	                if(mHandler == null) {
	                	vh.newIcon.setVisibility(View.INVISIBLE);
	                } else if (mHandler.isNew(item.getId()) == false) {
	                	vh.newIcon.setVisibility(View.INVISIBLE);
	                } else {
	                	vh.newIcon.setVisibility(View.VISIBLE);
	                }
                }
                long time = System.currentTimeMillis(); 
                Date startDate = item.getCouponstartInDate();
                Date limitDate = item.getCouponlimitInDate();
                boolean manytimes = item.canUseManyTimes();
                boolean isFollow = item.isShown();
                // When a RequestPoolManager is present, it is asked for the follow state by id
                // with item.isShown() passed along, and its answer replaces the item's flag.
                if(mRPM != null) {
                	isFollow = mRPM.isFollow(item.getId(), item.isShown());
                }
                String dateString = null;
                
                // The status text is chosen in a fixed order: a followed single-use coupon wins,
                // then a coupon that has not started, then an expired one, else the valid-until
                // message. Example: time 1000, start 2000, limit 5000, manytimes false, isFollow
                // false gives 1000 < 2000, so comment_2 with the start date. With start 500 and
                // time 6000, 6000 >= 5000 gives comment_3. A null start or limit date skips that
                // test.
                if(R.layout.list_row_coupon2 == mResource) {
	                if(manytimes == false && isFollow == true) {
	                	dateString = mContext.getString(R.string.coupon_list_comment_1);
	                } else if(startDate != null && time < startDate.getTime()) {
	                	dateString = String.format(mContext.getString(R.string.coupon_list_comment_2), item.getStartDateString());
	                } else if(limitDate != null && time >= limitDate.getTime()) {
	                	dateString = mContext.getString(R.string.coupon_list_comment_3);
	                } else {
	                	dateString = String.format(mContext.getString(R.string.coupon_list_comment_4), item.getLimitDateString());
	                }
                } else if(R.layout.list_row_member_extra == mResource) {
	                if(manytimes == false && isFollow == true) {
	                	dateString = mContext.getString(R.string.extra_list_comment_1);
	                } else if(startDate != null && time < startDate.getTime()) {
	                	dateString = String.format(mContext.getString(R.string.extra_list_comment_2), item.getStartDateString() + "〜" + item.getLimitDateString());
	                } else if(limitDate != null && time >= limitDate.getTime()) {
	                	dateString = mContext.getString(R.string.extra_list_comment_3);
	                } else {
	                	dateString = String.format(mContext.getString(R.string.extra_list_comment_4), item.getStartDateString() + "〜" + item.getLimitDateString());
	                }
                }
                
	            vh.date.setText(dateString);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
        }
        return view;
    }
    
    public String makeDate(Date date) {
    	return null;
    }

}
