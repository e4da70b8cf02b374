/*
 * Binds ListView rows in which each row shows several content cells side by side. getItem returns
 * a CellDatas group per row, and getView fills one cell per entry in the cell id array, loading
 * thumbnails through HttpImageCacheManager. Whole rows are disabled, so taps reach the list only
 * through each cell's AdapterOnClickListener, which reports the position stored from
 * indexOf(item).
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.base.EFCellAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BlogCellAdapter extends EFCellAdapter<ContentData> {

	private static final String TAG = "BlogCellAdapter";
	
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd"); 

	private LayoutInflater mInflater;
	private int mResource;
	private HttpImageCacheManager mHICM;
	/**
	 * One layout id per cell in a row; its length fixes how many items a row shows and the size of
	 * every ViewHolder array.
	 */
	private int[] mCellResId;

	public BlogCellAdapter(Context context, int resource, int[] cell_ids,
			HttpImageCacheManager HICM) {

		super(context, resource, cell_ids);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mHICM = HICM;
		mCellResId = cell_ids;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	

	/**
	 * Inner rather than static, so its arrays are sized from the enclosing adapter's mCellResId;
	 * index i in each array belongs to the cell with id mCellResId[i].
	 */
	public class ViewHolder {
		public ViewGroup[] cell = new ViewGroup[mCellResId.length];
		public ImageView[] thumb = new ImageView[mCellResId.length];
		public ImageView[] category = new ImageView[mCellResId.length];
		
		public TextView[] title = new TextView[mCellResId.length];
		public TextView[] shop = new TextView[mCellResId.length];
		public TextView[] date = new TextView[mCellResId.length];
		public AdapterOnClickListener[] listener = new AdapterOnClickListener[mCellResId.length];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;
		// Lookups and listeners are set up only when a new row is inflated; recycled rows reuse
		// the holder stored in the tag.
		if (view == null) {
			view = mInflater.inflate(mResource, null);
			vh = new ViewHolder();
			for (int i = 0; i < mCellResId.length; i++) {
				vh.cell[i] = (ViewGroup) view.findViewById(mCellResId[i]);
				vh.thumb[i] = (ImageView) vh.cell[i]
						.findViewById(R.id.grid_cell_content_image);
				vh.title[i] = (TextView) vh.cell[i]
						.findViewById(R.id.grid_cell_content_text_title);
				vh.date[i] = (TextView) vh.cell[i]
						.findViewById(R.id.grid_cell_content_text_date);
				vh.shop[i] = (TextView) vh.cell[i]
						.findViewById(R.id.grid_cell_content_text_shop);
				// The listener is kept in the holder so later binds only update its position
				// instead of creating a new one.
				vh.listener[i] = new AdapterOnClickListener(parent);
				vh.cell[i].setOnClickListener(vh.listener[i]);
				vh.category[i] = (ImageView) vh.cell[i]
						.findViewById(R.id.number_haikei);
			}
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		CellDatas<ContentData> items = (CellDatas<ContentData>) getItem(position);
		if (items != null) {
			for (int i = 0; i < mCellResId.length; i++) {
				ContentData item = items.getCellData(i);
				if (item != null) {
					vh.cell[i].setVisibility(View.VISIBLE);
					vh.listener[i].position = indexOf(item);
					vh.title[i].setText(item.getTitle());
					if(item.getShops() != null && item.getShops().size() > 0)
						vh.shop[i].setText(item.getShops().get(0).getName());
					else
						vh.shop[i].setText("");
					
					// Only the first tag decides the badge: a pathname starting with the
					// coordinate prefix or the pickup prefix shows the matching drawable, and any
					// other pathname, or no tags, hides it.
					if(item.getTags() != null && item.getTags().size() > 0){
						if ( item.getTags().get(0).getPathname().startsWith("company.blog.category.coordinate" ) ) {
							vh.category[i].setVisibility(View.VISIBLE);
							vh.category[i].setBackgroundResource(R.drawable.coodinate);
						} else if ( item.getTags().get(0).getPathname().startsWith("company.blog.category.pickup" ) ) {
							vh.category[i].setVisibility(View.VISIBLE);
							vh.category[i].setBackgroundResource(R.drawable.pickup);
						} else {
							vh.category[i].setVisibility(View.GONE);
						}
					} else {
						vh.category[i].setVisibility(View.GONE);
					}
					
					Date date = item.getPublicAtInDate();
					if(date != null){
						String d = mDateFormat.format(date);
						vh.date[i].setText(d);
					}
					
					// The placeholder is set before the request so a recycled cell does not keep
					// showing the previous item's thumbnail while the new one loads.
					vh.thumb[i].setImageResource(R.drawable.nowloading);
					// Only the first image is requested, as its thumbnail URL; a failure is logged
					// so the remaining cells still bind.
					try {
						List<ImageData> images = item.getImages();
						if (images != null && images.size() > 0) {
							String imageUrl = S3ImageUrl
									.changeToThumbImage(images.get(0).getUrl());
							mHICM.request(imageUrl, vh.thumb[i],
									R.anim.image_faidin);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					try {
						List<ImageData> images = item.getBrands().get(0)
								.getImages();
						if (images != null && images.size() > 0) {
							String imageUrl = S3ImageUrl
									.changeToThumbImage(images.get(0).getUrl());

						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					// Empty cells keep their space but are hidden, and position -1 makes their
					// click listener do nothing.
					vh.cell[i].setVisibility(View.INVISIBLE);
					vh.listener[i].position = -1;
				}
			}
		}

		return view;

	}	

	/**
	 * Static, so it holds no adapter reference; parent is cast to ListView on click, so the
	 * adapter must back a ListView.
	 */
	public static class AdapterOnClickListener implements View.OnClickListener {
		public int position;
		private ViewGroup parent;

		public AdapterOnClickListener(ViewGroup p) {
			parent = p;
		}

		@Override
		public void onClick(View v) {
			if (position >= 0) {
				((ListView) parent).performItemClick(v, position, v.getId());
			}
		}
	}

}
