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
 * Lists tags as a two-level menu. Entries that have children render as section headers, and leaves
 * render as selectable rows.
 */
public class TagsAreaAdapter extends ArrayAdapter<TagsListModel.TagsData> {

	private static final String TAG = "TypeAdapter";

	private final LayoutInflater mInflater;
	private final int mResource;
	private final HttpImageCacheManager mHICM;
	private String mPathName;
	private String mName;

	public TagsAreaAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		mResource = textViewResourceId;
		mHICM = null;
	}

	public TagsAreaAdapter(Context context, int textViewResourceId, String pathName, String name) {
		// Delegates to the two-argument constructor, so mHICM stays null. pathName and name are
		// only held for the getters below.
		this(context, textViewResourceId);
		mPathName = pathName;
		mName = name;
	}

    public TagsAreaAdapter(Context context, int textViewResourceId, HttpImageCacheManager HICM) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mResource = textViewResourceId;
        mHICM = HICM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.section = (TextView) convertView.findViewById(R.id.list_row_shop_area_text_section);
            holder.row = (ViewGroup) convertView.findViewById(R.id.list_row_shop_area_group);
            holder.title = (TextView) convertView.findViewById(R.id.list_row_shop_area_text_area);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }

        TagsListModel.TagsData item = getItem(position);
        Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));
        if (item != null) {
        	Log.d(TAG, "set image");
        	try {

        		// Items with children are shown as section headers
        		if (item.getChildren() != null && item.getChildren().size() > 0) {
        			holder.section.setVisibility(View.VISIBLE);
        			holder.section.setText(item.getName());
        			holder.row.setVisibility(View.GONE);
        		} else {
        			holder.section.setVisibility(View.GONE);
        			holder.row.setVisibility(View.VISIBLE);
        			holder.title.setText(item.getName());
        		}
        	} catch (Exception e) {
        		Log.e(TAG, e.getMessage(), e);
        	}
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
    	// Mirrors getView: only leaf entries, with null or empty children, are enabled, so section
    	// headers take no clicks. A null item is disabled.
    	TagsListModel.TagsData item = getItem(position);
    	if (item != null && (item.getChildren() == null || item.getChildren().size() <= 0)) {
    		return true;
    	}
    	return false;
    }

    private class ViewHolder {
    	public TextView section;
        public ViewGroup row;
        public TextView title;
    }

	public String getPathName() {
		return mPathName;
	}

	public void setPathName(String pathName) {
		this.mPathName = pathName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

}
