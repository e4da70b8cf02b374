/*
 * Shows a menu of four rows, each opening InAppBrowzerFragment through the hosting activity with a
 * localized title and a URL under the keys "title" and "url". Only the licenses row passes a
 * non-empty URL; the other three pass an empty one. The back button pops the fragment back stack.
 * The lifecycle overrides only delegate to the base class.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class LinksFragment extends EFBaseFragment {

	private static final String TAG = "LinksFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This layout must contain header_button_back and all four fragment_links_group_ ids; if
		// one is missing, findViewById returns null and the following setOnClickListener call
		// throws.
		View root = inflater.inflate(R.layout.fragment_setting, container,
				false);

		View btn_back = root.findViewById(R.id.header_button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// popBackStack is asynchronous; it runs when the manager next executes pending
				// transactions.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		root.findViewById(R.id.fragment_links_group_onlinestore)
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Nothing here clears the selected state, so the row still looks selected
						// when the user comes back to this screen.
						v.setSelected(true);
						Fragment fm = new InAppBrowzerFragment();
						Bundle args = new Bundle();
						args.putString("title", getString(R.string.setting_onlinestore));
						// The empty URL is passed on unchanged, and the browser fragment gets only
						// the title to go by.
						args.putString("url", "");
						fm.setArguments(args);
						((EFBaseActivity)getActivity()).showFragment(fm);
					}
				});
		
		root.findViewById(R.id.fragment_links_group_corporate)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				Fragment fm = new InAppBrowzerFragment();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.setting_corporatesite));
				args.putString("url", "");
				fm.setArguments(args);
				((EFBaseActivity)getActivity()).showFragment(fm);
			}
		});

		root.findViewById(R.id.fragment_links_group_contactus)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				Fragment fm = new InAppBrowzerFragment();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.setting_contactus));
				args.putString("url", "");
				fm.setArguments(args);
				((EFBaseActivity)getActivity()).showFragment(fm);
			}
		});
		
		root.findViewById(R.id.fragment_links_group_licenses)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				Fragment fm = new InAppBrowzerFragment();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.setting_licenses));
				// This is the only row with a fixed address.
				args.putString("url", "http://www.vendor.example/app/copyright.html");
				fm.setArguments(args);
				((EFBaseActivity)getActivity()).showFragment(fm);
			}
		});
		return root;
	}

	/**
	 * These overrides add nothing beyond the base class behavior.
	 */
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
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always reports the key as not handled.
		return false;
	}
}
