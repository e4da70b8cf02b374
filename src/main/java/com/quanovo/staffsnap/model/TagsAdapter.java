/*
 * Shows a list of tags, each row a single text view filled with the tag's name. getView inflates
 * the layout given to the constructor only when no view is recycled, keeps the text view in a
 * ViewHolder tag, and logs each item's verbose form. The adapter also carries the path name and
 * name of a selected tag, which the shown code only stores and returns.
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

/**
 * タグ一覧表示用のArrayAdapterの処理<br>
 */
public class TagsAdapter extends ArrayAdapter<TagsListModel.TagsData> {
	
	private static final String TAG = "TypeAdapter";

	private final LayoutInflater mInflater;
	
	private final int mResource;
	
	private final HttpImageCacheManager mHICM;
	
	private String mPathName;//已選択状態のタグのパス名
	private String mName;//已選択状態のタグ名

	public TagsAdapter(Context context, int resource) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
	    mResource = resource;
	    mHICM=null;
	}

	/**
	 * Chains to the two-argument constructor, then records the selected tag's path name and name;
	 * the image cache manager stays null.
	 */
	public TagsAdapter(Context context, int resource, String pathname, String name) {
		this(context, resource);
		mPathName = pathname;
		mName = name;
	}
	
	/**
	 * Leaves the selected path name and name unset, so their getters return null until the setters
	 * are called.
	 */
	public TagsAdapter(Context context, int resource, HttpImageCacheManager HICM) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
	    mResource = resource;
	    mHICM = HICM;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        View view = convertView;
        ViewHolder vh;
        if (view == null) {
            // The layout passed to the constructor must contain list_row_simple_allow_text, since
            // that is the only view looked up.
            view = mInflater.inflate(mResource, null);
            vh = new ViewHolder();
            vh.title = (TextView) view.findViewById(R.id.list_row_simple_allow_text);
            view.setTag(vh);
        }else{
            vh = (ViewHolder)view.getTag();
        }

        TagsListModel.TagsData item = getItem(position);
        // item may be null here, so the log prints null instead of calling toVerboseString.
        Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));
        if (item != null) {
            Log.d(TAG, "set image");
            try {
                vh.title.setText(item.getName());
            }catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return view;
	}

	private class ViewHolder{
      public TextView title;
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
