/*
 * Lists BrandData rows with a name and, when an OnClickFollowListener is given, a follow toggle.
 * The shown follow state comes from RequestPoolManager.isFollow when one is supplied, with the
 * item's own flags as the fallback, and from the flags alone otherwise. A tap asks the listener
 * whether to switch; only on approval are both item flags changed, and the toggle is then reset
 * from the recomputed state.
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

public class BrandAdapter extends ArrayAdapter<BrandData> {

	private static final String TAG = "BrandAdapter";

	private final RequestPoolManager mRPM;

	private final int mResource;
	private final LayoutInflater mInflater;
	private final OnClickFollowListener mListener;
	@SuppressWarnings("unused")
	private final HttpImageCacheManager mHICM;

	/**
	 * A ToggleButton flips itself on click, so the final setChecked derives the state again and a
	 * refusal returns the button to its old state. Example: item flags false and mRPM reporting
	 * true give saved true, so the listener is asked about changing to false.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				BrandData item = (BrandData) v.getTag();
				ToggleButton tb = (ToggleButton) v;
				boolean savedIsFollowed = mRPM != null ? mRPM.isFollow(
						item.getId(), item.isFollowed() || item.isFollow())
						: item.isFollowed() || item.isFollow();
				if (mListener.judgeToChangeFollowing(item.getId(),
						!savedIsFollowed)) {
					item.setFollow(!savedIsFollowed);
					item.setFollowed(!savedIsFollowed);
				}
				tb.setChecked(mRPM != null ? mRPM.isFollow(item.getId(),
						item.isFollowed() || item.isFollow())
						: item.isFollowed() || item.isFollow());
			}
		}

	};

	public BrandAdapter(Context context, int resource,
			OnClickFollowListener listener, HttpImageCacheManager hicm,
			RequestPoolManager rpm) {
		super(context, resource);

		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mListener = listener;
		mHICM = hicm;
		mRPM = rpm;
	}

	public BrandAdapter(Context context, int resource,
			OnClickFollowListener listener, HttpImageCacheManager hicm) {
		super(context, resource);

		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mListener = listener;
		mHICM = hicm;
		mRPM = null;
	}

	/**
	 * Passes a null listener, so rows get no follow button wiring.
	 */
	public BrandAdapter(Context context, int resource, HttpImageCacheManager hicm) {

		this(context, resource, null, hicm);
	}

	private class ViewHolder {
		public ImageView logo;
		public TextView title;
		public ToggleButton followButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;
		if (view == null) {
			view = mInflater.inflate(mResource, null);

			vh = new ViewHolder();

			vh.title = (TextView) view
					.findViewById(R.id.list_row_simple_allow_text);
			// The follow button is looked up and touched only with a listener, so layouts without
			// that button work when the listener is null.
			if (mListener != null) {
				vh.followButton = (ToggleButton) view
						.findViewById(R.id.list_row_brand_follow_button_follow);
				vh.followButton.setOnClickListener(mOnClickListener);
			}
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		BrandData item = getItem(position);
		try {
			if (item != null) {
				if (vh.title != null) {
					Log.d(TAG, "Brand Name: " + item.getName());
					vh.title.setText(item.getName());
				}
				if (mListener != null) {
					vh.followButton.setTag(item);
					boolean isFollowed = mRPM != null ? mRPM.isFollow(
							item.getId(), item.isFollowed() || item.isFollow())
							: item.isFollowed() || item.isFollow();
					if (isFollowed) {
						vh.followButton.setChecked(true);
					} else {
						vh.followButton.setChecked(false);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return view;
	}

	/**
	 * Checks only the items' own follow and followed flags, not RequestPoolManager, and skips null
	 * items; an empty adapter returns false.
	 */
	public boolean isFollowingAnyBrands() {
		boolean followed = false;
		for (int i = 0; i < getCount(); i++) {
			BrandData brand = getItem(i);
			if (brand == null) {
				continue;
			}
			if (brand.isFollow() || brand.isFollowed()) {
				followed = true;
				break;
			}
		}
		return followed;
	}

	public static interface OnClickFollowListener {

		/**
		 * Returns true to accept changing targetId's follow state to changeTo; the adapter then
		 * updates the item's flags.
		 */
		public boolean judgeToChangeFollowing(String targetId,
				boolean changeTo);
	}
}
