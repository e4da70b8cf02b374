/*
 * Lays out items as rows of image cells, one per id in the image id array, on top of
 * EFCellAdapter's grouping of items into rows. getView builds a ViewHolder of per-cell views and
 * listeners. For each cell it then either shows a placeholder and requests the first image's
 * thumbnail, or hides the cell when the row has no item for it. A tap reports the item's index in
 * the whole data set to the parent ListView, because whole-row selection is off.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.base.EFCellAdapter;

public class ItemCellAdapter extends EFCellAdapter<ItemListModel.ItemData> {
	private final static String TAG = "SnapArrayAdapter";
    private int mResource;
    private LayoutInflater mInflater;
    private HttpImageCacheManager mHICM;
    private int [] mImageResId;
    private int [] mImageLayerResId;

    /**
     * image_ids and imageLayer_ids are indexed together, so imageLayer_ids needs at least as many
     * entries as image_ids.
     */
    public ItemCellAdapter(Context context, int resource, int [] image_ids, int [] imageLayer_ids, HttpImageCacheManager HICM) {
        super(context, resource, image_ids);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mHICM = HICM;
        mImageResId = image_ids;
        mImageLayerResId = imageLayer_ids;
    }
    
	@Override
	public boolean isEnabled(int position) {
		// Rows are never selectable as a whole; clicks come only from the individual image views.
		return false;
	}

	public class ViewHolder {
    	public int position;
    	/**
    	 * The array sizes come from mImageResId when the holder is created, so they match this
    	 * adapter's cell count.
    	 */
    	public ViewGroup cell[] = new ViewGroup[mImageResId.length];
		public ImageView imageView[] = new ImageView[mImageResId.length];
		public ViewGroup imageLayer[] = new ViewGroup[mImageResId.length];
		public AdapterOnClickListener listener[] = new AdapterOnClickListener[mImageResId.length];
	}
	
	/**
	 * Reports a click at its stored position to the parent, cast to ListView; a position of -1,
	 * set for empty cells, suppresses the click.
	 */
	public static class AdapterOnClickListener implements View.OnClickListener {
    	private ViewGroup parent;
    	public AdapterOnClickListener(ViewGroup vg) {
    		parent = vg;
    	}
    	public int position;
    	@Override
		public void onClick(View v) {
    		if(position >= 0) {
    			((ListView)parent).performItemClick(v, position, v.getId());
    		}
		};
    	
    	
    }
	
	
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
    	View view = convertView;

    	ViewHolder vh;
       	if (view == null) {
        	view = mInflater.inflate(mResource, null);
            vh = new ViewHolder();
            for(int i = 0; i < mImageResId.length; i++) {
	            vh.imageView[i] = (ImageView) view.findViewById(mImageResId[i]);
	            vh.imageLayer[i] = (ViewGroup) view.findViewById(mImageLayerResId[i]);
	            vh.listener[i] = new AdapterOnClickListener(parent);
	            vh.imageView[i].setOnClickListener(vh.listener[i]);
            }
            view.setTag(vh);
        } else {
        	vh = (ViewHolder) view.getTag();
        }


        final EFCellAdapter.CellDatas<ItemListModel.ItemData> items = (EFCellAdapter.CellDatas<ItemListModel.ItemData>) getItem(position);
        if(items != null) {
	        for(int i = 0; i < mImageResId.length; i++) {
	        	final ItemListModel.ItemData item = items.getCellData(i);
	        	// A fresh listener is attached on each bind so the click uses this row's current
	        	// item rather than one from an earlier use of the recycled row; a click on an
	        	// empty cell is ignored.
	        	vh.imageView[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(item != null) {
			    			((ListView)parent).performItemClick(v, indexOf(item), v.getId());
						}
					}
				});
		        if (item != null) {
		            Log.d(TAG, "set image");
		            try {
		            	vh.imageView[i].setImageResource(R.drawable.nonimage);
		            	vh.listener[i].position = indexOf(item);
		            	vh.imageView[i].setVisibility(View.VISIBLE);
		            	vh.imageLayer[i].setVisibility(View.VISIBLE);
		            	
		            	// Only the first image is shown; items with no images keep the nonimage
		            	// placeholder.
		            	if(item.getImages() != null && item.getImages().size() > 0) {
				            	
			                try{
	
				                String url = S3ImageUrl.changeToThumbImage(((ImageData) item.getImages().get(0)).getUrl());
				                mHICM.request(url, vh.imageView[i], R.anim.image_faidin);
			                } catch(Exception e){
			                    Log.e(TAG, e.getMessage(), e);
			                }
		            	}
		            	
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
		        } else {
		        	// Empty cells are hidden with GONE together with their layer, and the
		        	// placeholder is restored.
		        	vh.imageView[i].setImageResource(R.drawable.nonimage);
		        	vh.imageView[i].setVisibility(View.GONE);
		        	vh.imageLayer[i].setVisibility(View.GONE);
		        	vh.listener[i].position = -1;
		        }
	        }
        }
        
        return view;
    }

}
