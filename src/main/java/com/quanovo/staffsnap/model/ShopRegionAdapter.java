/*
 * Lists regions: rows flagged as sections become non-clickable headers, and the rest show as
 * selectable region names. One layout holds both a section text and a row group, and getView shows
 * one and hides the other. The path name and name given to the third constructor are only stored
 * for callers to read back; rendering does not use them.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;

public class ShopRegionAdapter extends ArrayAdapter<RegionListModel.RegionData>{

	private static final String TAG = "ShopRegionAdapter";

	private final LayoutInflater	mInflater;
	private final int 		mResource;
	private String mPathName;
	private String mName;

	private class ViewHolder{

		public TextView section;
		public ViewGroup row;
		public TextView title;

	}

	public ShopRegionAdapter(Context context, int resource, HttpImageCacheManager HICM) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
	}

	public ShopRegionAdapter(Context context, int resource){
			super(context, resource);
			mInflater = LayoutInflater.from(context);
			mResource = resource;	    
		}
	public ShopRegionAdapter(Context context, int resource, String pathname, String name){
		this(context,resource);
		mPathName = pathname;
		mName = name;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh = null;
		if( view == null ){
			view = mInflater.inflate(mResource, null);
			vh = new ViewHolder();
			vh.section = (TextView)view.findViewById(R.id.list_row_shop_area_text_section);
			vh.row = (ViewGroup)view.findViewById(R.id.list_row_shop_area_group);
			vh.title = (TextView)view.findViewById(R.id.list_row_shop_area_text_area);
			view.setTag(vh);
		}else{
			vh = (ViewHolder)view.getTag();
		}
		RegionListModel.RegionData item = getItem(position);
	    Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));

		if( item != null ){
            Log.d(TAG, "set image");
	    	// Any exception while binding, such as a view missing from the layout, is logged and
	    	// the row is returned as it stands.
	    	try {
	            // Section rows show a header instead of the selectable region row
	            if (item.isSection()) {
	                vh.section.setVisibility(View.VISIBLE);
	                vh.section.setText(item.getName());
	                vh.row.setVisibility(View.GONE);
	            } else {
	                vh.section.setVisibility(View.GONE);
	                vh.row.setVisibility(View.VISIBLE);
	                vh.title.setText(item.getName());
	            }
	    	}catch(Exception e){
	    		Log.e(TAG, e.getMessage(), e);
	    	}
	    }
		return view;
	}

	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Section headers and null items cannot be selected, matching the rows getView renders as
		// headers.
		RegionListModel.RegionData item = getItem(position);
		return item != null && !item.isSection();
	}

	public String getPathName() {
		return mPathName;
	}

	public void setPathName(String pathname) {
		this.mPathName = pathname;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

}
