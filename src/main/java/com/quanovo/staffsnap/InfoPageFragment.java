/*
 * Displays one information page: the layout id and image URL come from the arguments set by
 * InfoFragment's adapter. On every resume, the image is requested through HttpImageCacheManager
 * into the page's image view with a fade-in animation.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class InfoPageFragment extends EFBaseFragment {
	
	private static final String TAG = "InfoChildFragment";
	public static final String EXTRAS_LAYOUT_RESOURCE = "extras_layout_resource";
	public static final String EXTRAS_IMAGE_URL = "extras_image_url";
	private int mlayoutResource;
	private String mImageUrl;
	private HttpImageCacheManager mHICM;
	
	private ImageView mImageView;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHICM = new HttpImageCacheManager(getActivity());

		Bundle args = getArguments();
		if(args != null) {
			mlayoutResource = args.getInt(EXTRAS_LAYOUT_RESOURCE);
			mImageUrl = args.getString(EXTRAS_IMAGE_URL);
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is expected to contain the top_image_free view used by showImage.
		View view = inflater.inflate(mlayoutResource, container, false);
		
		mImageView = (ImageView)view.findViewById(R.id.top_image_free);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requesting here reloads the image each time the page returns to the foreground.
		showImage();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}
	
	private void showImage(){
	
		// Without a URL, nothing is requested and the view keeps what its layout defines.
		if(mImageUrl != null){
			mHICM.request(mImageUrl, mImageView, R.anim.image_faidin);
		}
	}
}
