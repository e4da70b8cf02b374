/*
 * Shows a shop menu with three entry buttons (GPS, region and brand), and each button opens a
 * shop-listing fragment through the host activity's showFragment. The follow flag read from the
 * arguments in onCreate decides whether the header gets a working back button. It is also passed
 * on unchanged to whichever fragment a button opens. onResume sends a page-view log each time the
 * screen becomes active.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

public class ShopMenuFragment extends EFBaseFragment {
	private static final String TAG = ShopMenuFragment.class.getSimpleName();

	public static final String EXTRAS_FOLLOW = "extras_follow";

	private boolean mFollow;
	private TextView mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional; without them mFollow stays false, so the back button keeps the
		// layout's default visibility and gets no click handler.
		Bundle  bundle = getArguments();
		if(bundle != null) {
			mFollow = bundle.getBoolean(EXTRAS_FOLLOW, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shop_menu, container, false);

		v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);

		// The back button is made visible and wired only when the follow flag is true.
		if(mFollow) {
			v.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops the top entry of the activity's fragment back stack instead of
					// finishing the activity.
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		v.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		mTitle = (TextView)v.findViewById(R.id.header_text_title);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("Shop");

		v.findViewById(R.id.fragment_shop_menu_button_gps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GPS mode reuses ShopListFragment with the "extras_mode_gps" mode string, while
				// the region and brand buttons open dedicated list fragments.
				Fragment frag = new ShopListFragment();
				Bundle bundle = new Bundle();
				bundle.putString("extras_mode", "extras_mode_gps");
				bundle.putBoolean(EXTRAS_FOLLOW, mFollow);
				frag.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(frag);
			}
		});

		v.findViewById(R.id.fragment_shop_menu_button_region).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = new ShopRegionListFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean(EXTRAS_FOLLOW, mFollow);
				frag.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(frag);
			}
		});

		v.findViewById(R.id.fragment_shop_menu_button_brand).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag = new ShopBrandListFragment();
				Bundle bundle = new Bundle();
				// Only the brand target also receives "extras_with_tags_brand" set to true; the
				// literal key string must match what the receiving fragment reads.
				bundle.putBoolean("extras_with_tags_brand", true);
				bundle.putBoolean(EXTRAS_FOLLOW, mFollow);
				frag.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(frag);
			}
		});

		return v;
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

		// Runs on every resume, so coming back from a child fragment is logged as another view;
		// the two trailing fields are sent as empty strings.
		EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getPageViewLogModel(SLConst.UAConst.Kind.NAVIGATE, SLConst.UAConst.MediaContext.SHOP_TOP, SLConst.UAConst.TriggerOperation.SELECTION, "", ""));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false reports the key as not consumed by this fragment.
		return false;
	}

}
