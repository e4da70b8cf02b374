/*
 * Renders shop rows with distance, first brand name, title, an SV tag icon and an optional follow
 * toggle. The follow state shown is the OR of the item's follow and followed flags, overlaid by
 * RequestPoolManager's pending state when one was given. Tapping the toggle asks
 * OnClickFollowListener whether to flip. The item flags change only on approval, and the button is
 * then reset from the recomputed state. The toggle is wired only when a listener is passed to the
 * constructor.
 */
package com.quanovo.staffsnap.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.util.DistanceUtil;

import java.util.ArrayList;

public class ShopAdapter extends ArrayAdapter<ShopListModel.ShopData>{

	private static final String TAG = "ShopDistanceArrayAdapter";

	private final LayoutInflater	mInflater;
	private final int 				mResource;
	private final Context			mContext;
	private final HttpImageCacheManager		mHICM;
	private final OnClickFollowListener		mListener;
	private final RequestPoolManager	mRPM;
	/**
	 * Each button carries its ShopData as its tag, set in getView, which is how this one shared
	 * listener finds the tapped row's item.
	 */
	private final View.OnClickListener	mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(mListener != null){
				ShopListModel.ShopData item = (ShopListModel.ShopData)v.getTag();
				ToggleButton tb = (ToggleButton)v;
				boolean	old_follow = ((item.isFollow() != null && item.isFollow()) || (item.isFollowed() != null && item.isFollowed())) ? true : false;
				boolean	now_follow;
				// Pending follow requests override the state stored in the item
				if(mRPM != null){
					now_follow  = mRPM.isFollow(item.getId(), old_follow);
				}else{
					now_follow = old_follow;
				}
				// The listener receives the target state, the opposite of what is shown now. Both
				// flags are set together so that their OR matches the approved state.
				if (mListener.judgeToChangeFollowing(item.getId(),!now_follow)){
					item.setFollow(!now_follow);
					item.setFollowed(!now_follow);
				}
				// Recomputed and overlaid again because ToggleButton flips itself on click.
				// Setting it explicitly undoes that flip when the listener refuses: shown as
				// followed, refused, the button returns to checked.
				now_follow = ((item.isFollow() != null && item.isFollow()) || (item.isFollowed() != null && item.isFollowed())) ? true : false;
				boolean	new_follow;
				if(mRPM != null){
					new_follow  = mRPM.isFollow(item.getId(), now_follow);
				}else{
					new_follow = now_follow;
				}
				tb.setChecked(new_follow);
			}
		}
		
	};


	public interface OnClickFollowListener{

		public boolean judgeToChangeFollowing(String id, boolean willBeFollow);
		
	}
	private class ViewHolder{

		public TextView title;
		public TextView distance_text;
		public ImageView brand_logo;
		public TextView brand_name;
		public ToggleButton followButton;
		public ImageView svIcon;
		
	}

	public ShopAdapter(Context context, int resource, HttpImageCacheManager HICM) {
		this(context, resource, null, HICM);
	}
	/**
	 * Leaves mRPM null, so follow state comes only from the item flags.
	 */
	public ShopAdapter(Context context, int resource, OnClickFollowListener listener, HttpImageCacheManager HICM) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mHICM = HICM;
		mListener = listener;
		mContext = context;
		mRPM = null;
	}
	public ShopAdapter(Context context, int resource, HttpImageCacheManager HICM, RequestPoolManager RPM) {
		this(context, resource, null, HICM, RPM);
	}
	public ShopAdapter(Context context, int resource, OnClickFollowListener listener, HttpImageCacheManager HICM, RequestPoolManager RPM) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mHICM = HICM;
		mListener = listener;
		mContext = context;
		mRPM = RPM;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh = null;
		if( view == null ){
			view = mInflater.inflate(mResource, null);
			vh = new ViewHolder();
			vh.distance_text = (TextView)view.findViewById(R.id.list_row_shop_distance_text_distance);
			vh.brand_logo = (ImageView)view.findViewById(R.id.list_row_shop_brand_follow_image_logo);
			vh.brand_name = (TextView)view.findViewById(R.id.list_row_shop_text_brand_name);
			vh.title = (TextView)view.findViewById(R.id.list_row_shop_text_title);
			// The button is looked up and wired only when there is a listener. Without one,
			// followButton stays null and the follow block below is skipped for every row.
			if(mListener != null){
				vh.followButton = (ToggleButton)view.findViewById(R.id.list_row_shop_follow_button_follow);
				vh.followButton.setOnClickListener(mOnClickListener);
			}
			vh.svIcon = (ImageView) view.findViewById(R.id.list_row_shop_image_sv);
			view.setTag(vh);
		}else{
			vh = (ViewHolder)view.getTag();
		}
		ShopListModel.ShopData item = getItem(position);
		Log.d(TAG, "ShopListModel.ShopData: " + item);

		if( item != null ){
			if (item.getDistance() != null) {
				vh.distance_text.setText(DistanceUtil.format(item.getDistance()));
				vh.distance_text.setVisibility(ViewGroup.VISIBLE);
			}else{
				vh.distance_text.setVisibility(ViewGroup.GONE);
			}
			if(item.getBrands() != null && 0 < item.getBrands().size()){
				vh.brand_name.setVisibility(ViewGroup.VISIBLE);
				// Only the first brand is shown, and the list element is cast to BrandData.
				BrandData brand = (BrandData) item.getBrands().get(0);
				vh.brand_name.setText(brand.getName());
			}else{
				vh.brand_name.setVisibility(ViewGroup.GONE);
				vh.brand_logo.setVisibility(ViewGroup.GONE);
			}
			String shopname = item.getName();
			vh.title.setText(shopname);
			if(vh.followButton != null){
				vh.followButton.setTag(item);
				boolean	is_follow = ((item.isFollow() != null && item.isFollow()) || (item.isFollowed() != null && item.isFollowed())) ? true : false;
				if(mRPM != null) is_follow  = mRPM.isFollow(item.getId(), is_follow);
				if( is_follow ){
					vh.followButton.setChecked(true);
				}else{
					vh.followButton.setChecked(false);
				}
			}
			if (vh.svIcon != null) {
				// This pathname must match a tag exactly, since checkSV compares it with equals
				// against each tag's pathname.
				String category = "company.shop.category.\u30bf\u30a4\u30d7.SV\u53d6\u308a\u6271\u3044\u5e97\u8217";
				if (checkSV(item.getTags(), category)) {
					vh.svIcon.setVisibility(View.VISIBLE);
				}
				else {
					// INVISIBLE rather than GONE keeps the icon's space in the row layout.
					vh.svIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		return view;
	}

	/**
	 * Returns true at the first tag whose pathname equals category. A null tag list or null
	 * category gives false.
	 */
	private boolean checkSV(ArrayList<TagsListModel.TagsData> tags, String category) {
		if (tags == null || category == null) {
			return false;
		}
		for (TagsListModel.TagsData data : tags) {
			if (data.getPathname() != null && category.equals(data.getPathname())) {
				return true;
			}
		}
		return false;
	}
	
	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Rows whose shop has a null id are not clickable.
		ShopListModel.ShopData item = getItem(position);
		return item.getId() != null;
	}

}
