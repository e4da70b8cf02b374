/*
 * Shows tags as checkbox rows and tracks which ones the user has ticked. Callers wrap each
 * TagsData with getInstance, since the checkable subclass is an inner class tied to this adapter.
 * A tick updates the item's flag, then the listener gets the clicked view, the item and the new
 * total from getCheckedCount. Selection is converted to and from a comma-joined string of
 * pathnames: getTypes builds it, and setChecked(String) on each item restores it.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;

import java.util.Arrays;

public class TypeAdapter extends ArrayAdapter<TypeAdapter.TypeDataSelect> {

	private static final String TAG = "TypeAdapter";

	private final LayoutInflater mInflater;
	private final int mResource;
	private final HttpImageCacheManager mHICM;
	/**
	 * May be null; clicks then only update the item's checked flag.
	 */
	private final OnTypeClickListener mListener;

	public TypeAdapter(Context context, int textViewResourceId, OnTypeClickListener listener) {
		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		mResource = textViewResourceId;
		mHICM = null;
		mListener = listener;
	}

    public TypeAdapter(Context context, int textViewResourceId, HttpImageCacheManager HICM, OnTypeClickListener listener) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mResource = textViewResourceId;
        mHICM = HICM;
        mListener = listener;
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
            // A new row is inflated only when there is no recycled view; the holder saved as the
            // tag lets later binds skip the findViewById lookups.
            convertView = mInflater.inflate(mResource, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.list_row_simple_checkbox_text);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.list_row_simple_checkbox);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the CheckBox.
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so that the click listener created below refers to this position's item even after
        // the row view is recycled for another one.
        final TypeDataSelect item = getItem(position);
        Log.d(TAG, "item verbose: " + (item != null ? item.toVerboseString() : null));
        if (item != null) {
        	Log.d(TAG, "set image");
        	try {
        		holder.title.setText(item.getName());
        		holder.checkbox.setChecked(item.isChecked());
        		// The listener is replaced on every bind, because a recycled checkbox would
        		// otherwise still update the item it was first bound to.
        		holder.checkbox.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// The checkbox has already toggled itself when onClick runs, so its new
        				// state is copied into the item before counting.
        				item.setChecked(((CheckBox) v).isChecked());
        				if (mListener != null) {
        					mListener.onClick(v, item, getCheckedCount());
        				}
        			}
        		});
        	} catch (Exception e) {
        		Log.e(TAG, e.getMessage(), e);
        	}
        }

        return convertView;
    }
    
    /**
     * Scans every item on each call, so the count always reflects the current flags rather than a
     * stored total.
     */
    public int getCheckedCount() {
    	int count = 0;
    	for (int i=0;i<getCount();i++) {
    		TypeDataSelect typeData = getItem(i);
    		if (typeData != null && typeData.isChecked()) {
    			count++;
    		}
    	}
    	return count;
    }
    /**
     * Joins the pathnames of checked items in adapter order with commas; with a, b, c where a and
     * c are checked, the result is "a,c", and with none checked it is empty.
     */
    public String getTypes() {
    	StringBuffer pathnames = new StringBuffer("");
    	for (int i=0;i<getCount();i++) {
    		TypeDataSelect typeData = getItem(i);
    		if (typeData != null && typeData.isChecked()) {
    			if (!"".equals(pathnames.toString())) {
    				pathnames.append(",");
    			}
    			pathnames.append(typeData.getPathname());
    		}
    	}
    	return pathnames.toString();
    }

    private class ViewHolder {
        public TextView title;
        public CheckBox checkbox;
    }
    
    /**
     * Copies id, name and pathname from a tag but not display_level or children, and adds its own
     * checked flag, which starts false.
     */
    public class TypeDataSelect extends TagsListModel.TagsData {
    	private boolean isChecked;

    	public TypeDataSelect(TagsListModel.TagsData tagsData) {
    		super();
    		super.setId(tagsData.getId());
    		super.setName(tagsData.getName());
    		super.setPathname(tagsData.getPathname());
    		isChecked = false;
    	}

		/**
		 * @return the isChecked
		 */
		public boolean isChecked() {
			return isChecked;
		}

		/**
		 * @param isChecked the isChecked to set
		 */
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		
		/**
		 * Sets the flag from a comma-joined pathname list such as one built by getTypes; any
		 * earlier state is cleared first, and null leaves the item unchecked.
		 */
		public void setChecked(String types) {
			isChecked = false;
			
			if (types != null) {
				String[] pathnames = types.split(",");
				if (pathnames != null) {
					// Needs an exact, case-sensitive match of the whole pathname: with "a,c",
					// pathname "c" is checked but "C" is not.
					if (Arrays.asList(pathnames).contains(super.getPathname())) {
						isChecked = true;
					}
				}
			}
		}

    }
    
	/**
	 * Receives the clicked checkbox, the item and the number of items checked after the click.
	 */
	public static interface OnTypeClickListener {
		public void onClick(View v, TypeDataSelect data, int count);
	}

	/**
	 * Needed by outside code because TypeDataSelect is a non-static inner class and must be
	 * created through an adapter instance.
	 */
	public TypeDataSelect getInstance(TagsListModel.TagsData typeData) {
		return new TypeDataSelect(typeData);
	}

}
