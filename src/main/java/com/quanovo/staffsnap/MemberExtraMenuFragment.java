/*
 * Shows a two-entry menu that opens either the shared coupon list or the brand list. onCreate
 * fills MenuAdapter with the two localized titles, and onCreateView wires the header buttons and a
 * list with pulling turned off. A tap is routed by comparing the row's title with the same string
 * resources, and the tab menu is hidden from resume until pause.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MemberExtraMenuFragment extends EFBaseFragment {

	private static final String TAG = "MemberExtraMenuFragment";

	private PullToRefreshListView mList;
	private MenuAdapter mAdapter;

	public MemberExtraMenuFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The entries are added once here, so they survive when the view is recreated.
		mAdapter = new MenuAdapter(getActivity().getApplicationContext(), R.layout.list_row_menu);
		mAdapter.add(getString(R.string.extra_menu_palgroup));
		mAdapter.add(getString(R.string.extra_menu_brand));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_member_extra_menu, container, false);

		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity) getActivity()).sideMenuOpen(v);
			}
		});

		mList = (PullToRefreshListView) view.findViewById(R.id.fragment_member_extra_listview);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);

		View footerView = inflater.inflate(R.layout.list_footer_exstra_menu, null);
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mList.getRefreshableView().setScrollingCacheEnabled(false);
		// Pull-to-refresh is turned off; the widget serves only as a plain list with a footer.
		mList.setMode(PullToRefreshBase.Mode.DISABLED);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Routing matches on the displayed title text, so each row's label and the check
				// below always come from the same string resource.
				String title = (String)((ListView) mList.getRefreshableView()).getItemAtPosition(position);

				if (getString(R.string.extra_menu_palgroup).equals(title)) {

					Fragment fragment = new MemberExtraListFragment();
					Bundle bundle = new Bundle();
					// Only the mode is passed, so the list fragment reads no brand fields and a
					// rank of 0.
					bundle.putString(MemberExtraListFragment.EXTRA_MODE, MemberExtraListFragment.EXTRA_MODE_PALGROUP);
					fragment.setArguments(bundle);
					((EFBaseActivity)getActivity()).showFragment(fragment);
				}

				if (getString(R.string.extra_menu_brand).equals(title)) {
					// The brand list fragment is opened with no arguments.
					Fragment fragment = new MemberExtraBrandListFragment();
					((EFBaseActivity) getActivity()).showFragment(fragment);
				}
			}
		});

		mList.setAdapter(mAdapter);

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
		// Paired with onPause, which shows the tab menu again when this fragment leaves the
		// foreground.
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Inflates rows from the given layout and caches each row's title view in a ViewHolder stored
	 * as the view's tag.
	 */
	public class MenuAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInflater;
		private final int mResource;

		public MenuAdapter(Context context, int resource) {
			super(context, resource);
			mInflater = LayoutInflater.from(context);
			mResource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder vh;
			// A new row is inflated only when no recycled view is supplied; otherwise the cached
			// holder is reused.
			if (view == null) {
				// Inflate it. Setup view holder pattern
				view = mInflater.inflate(mResource, null);

				vh = new ViewHolder();
				vh.title = (TextView) view.findViewById(R.id.list_row_simple_menu_text);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			String name = (String) getItem(position);

			if (name != null) {
				try {
					vh.title.setText(name);
				} catch (Exception e) {
					// Errors while setting the text are logged instead of thrown, so one bad row
					// does not break the list.
					Log.e(TAG, e.getMessage(), e);
				}
			}

			return view;
		}

		private class ViewHolder {
			public TextView title;
		}

	}
}
