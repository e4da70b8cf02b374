/*
 * Binds message records to list rows and formats each message's publish time relative to now.
 * getView inflates or recycles a row and caches its child views in a ViewHolder stored as the view
 * tag. It then fills in the title, a relative date, a sender line built from the first brand and
 * first shop, and read or unread styling. getDate chooses one of three date formats, or a
 * localized yesterday string, by how many milliseconds have passed since the message's day. The
 * three SimpleDateFormat instances are built once in the constructor from string resources, and
 * every row shares them.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;

import java.text.SimpleDateFormat;

/**
 * Items must be MessageData at runtime even though T is only bounded by ContentModelMarker,
 * because getView casts each item to MessageData.
 */
public class MessageAdapter<T extends ContentModelMarker> extends ArrayAdapter<T> {
	private static final String TAG = "NewsAdapter";

    private LayoutInflater mInflater;
    private int mResource;
    private HttpImageCacheManager mHICM;
    private NewStatusHandler mHandler;
    /**
     * These three patterns serve getDate: this one for messages seven days old or more, the second
     * for under 24 hours, the third for under seven days.
     */
    private SimpleDateFormat mFormatForMessage;
    private SimpleDateFormat mFormatForMessage2;
    private SimpleDateFormat mFormatForMessage3;

    /**
     * Holds the row's child views so a recycled row skips findViewById; logo, logoPb and pb are
     * never filled here and stay null.
     */
    private class ViewHolder {
    	public FrameLayout gpArea;
    	public ImageView logo;
    	public ProgressBar logoPb;
        public ImageView newIcon;
        public TextView title;
        public TextView date;
        public TextView BrandShopName;
        public ProgressBar pb;
    }

    public interface NewStatusHandler {
    	boolean isNew(String id);
    }

    public MessageAdapter(Context context, int resource, HttpImageCacheManager HICM, NewStatusHandler handler) {
        super(context, resource);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mHandler = handler;
        mFormatForMessage = new SimpleDateFormat(context.getResources().getString(R.string.format_date_3));
        mFormatForMessage2 = new SimpleDateFormat(context.getResources().getString(R.string.format_date_4));
        mFormatForMessage3 = new SimpleDateFormat(context.getResources().getString(R.string.format_date_5));
        
        mInflater.inflate(mResource, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder vh;
        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // views are looked up once; otherwise the holder set by an earlier call is read back from
        // the tag.
        if (view == null) {
            view = mInflater.inflate(mResource, null);

            vh = new ViewHolder();
            vh.gpArea = (FrameLayout)view.findViewById(R.id.list_row_group_area);
            vh.logo = null;
            vh.logoPb = null;

            vh.newIcon = (ImageView)view.findViewById(R.id.list_row_message_image_new);
            vh.title = (TextView)view.findViewById(R.id.list_row_message_text_title);
            vh.date = (TextView)view.findViewById(R.id.list_row_message_text_date);
            vh.BrandShopName = (TextView)view.findViewById(R.id.list_row_message_text_name);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // getItem returns T, so this cast throws ClassCastException for any item that is not a
        // MessageData.
        MessageData item = (MessageData)getItem(position);
        Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));
        if (item != null) {
            Log.d(TAG, "set image");
            // An empty title falls back to the unknown-message text; the title is compared with
            // equals, so it must not be null.
            if(!item.getTitle().equals("")){
            	vh.title.setText(item.getTitle());
            }else{
            	vh.title.setText(getContext().getResources().getString(R.string.message_unknown_text));
            }
            
            String strDate = getDate(item);
            vh.date.setText(strDate);
            
            String brandName = "";
            // Only the first brand's name is shown; a null or empty list leaves the name empty,
            // and any exception while reading it is logged and also leaves it empty.
            try {
            	if(item.getBrands() != null && item.getBrands().size()>0){
            		brandName = (item.getBrands().get(0)).getName();
                }else{
                	brandName = "";
                }
            } catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            
            String shopName = "";
            try {
            	if(item.getShops() != null && item.getShops().size()>0){
            		shopName = (item.getShops().get(0)).getName();
                }else{
                	shopName = "";
                }
            } catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            
            // Three cases: if both names are empty, the unknown text is shown; if only the shop
            // name is empty, the from-text and brand are shown; otherwise the from-text, brand,
            // punctuation text and shop are joined with spaces, and this last case is taken
            // whenever the shop name is set, even with an empty brand.
            if(brandName.equals("") && shopName.equals("")){
                vh.BrandShopName.setText(getContext().getResources().getString(R.string.message_unknown_text));
            }else{
            	if(shopName.equals("")){
            		vh.BrandShopName.setText(getContext().getResources().getString(R.string.message_from_text) + " "+ brandName);
            	}else{
            		vh.BrandShopName.setText(getContext().getResources().getString(R.string.message_from_text) + " " +
            				brandName + " " + getContext().getResources().getString(R.string.message_punctuation_text) + " " + shopName);
            	}
            }
            
            // Read messages hide the new icon and use the gray background and text colors, while
            // unread ones show it on white; when is_read is null neither branch runs, so a
            // recycled row keeps its previous item's styling.
            if(item.getIs_read() != null){
            	if(item.getIs_read()){
                	vh.newIcon.setVisibility(View.GONE);
                	vh.gpArea.setBackgroundColor(getContext().getResources().getColor(R.color.lightgray_massage_isread_bgcolor));
                	vh.title.setTextColor(getContext().getResources().getColor(R.color.lightgray_massage_isread_textcolor));
                	
                }else{
                	vh.newIcon.setVisibility(View.VISIBLE);
                	vh.gpArea.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                	vh.title.setTextColor(getContext().getResources().getColor(R.color.gray));
                }
            }
        }

        return view;
    }
    
    /**
     * Returns an empty string for null data; otherwise it measures elapsed time from
     * getPublicAtInDateOnlyDay but formats the full date from getPublicAtInDate.
     */
    public String getDate(MessageData data){
    	String strDate ="";
    	if(data == null){
    		strDate = "";
    	}else{
    		long baseLongTime = data.getPublicAtInDateOnlyDay().getTime();
    		long currentLongTime = System.currentTimeMillis();
    		// Example: a day value 30 hours ago gives diffTime 108000000, which is at least
    		// 86400000 but under 172800000, so the yesterday string is returned; a day value in
    		// the future gives a negative diff and takes the first branch.
    		long diffTime = currentLongTime - baseLongTime;
    		
    		//24時間以内
    		if(diffTime < 86400000){
    			strDate = mFormatForMessage2.format(data.getPublicAtInDate());
    		//48時間以内
    		}else if(diffTime < 172800000){
    			strDate = getContext().getResources().getString(R.string.message_date_text_yesterday);
    		//７日以内
    		}else if(diffTime < 604800000){
    			strDate = mFormatForMessage3.format(data.getPublicAtInDate());
    		}else{
    			strDate = mFormatForMessage.format(data.getPublicAtInDate());
    		}
    		
    	}
    	
    	return strDate;
    }
}
