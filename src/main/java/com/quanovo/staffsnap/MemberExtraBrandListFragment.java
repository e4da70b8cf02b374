/*
 * Fetches brands from the brands endpoint with a fixed predicate and shows them in a
 * pull-to-refresh list. Tapping a brand opens MemberExtraListFragment in brand mode, passing the
 * brand's id, name, first logo URL and the rank this fragment received. onCreate builds the
 * clients, adapter and request URL; onCreateView wires the views; onResume requests data when the
 * adapter is empty. The FailOverOnLoadListener built in setupListeners receives the reply and
 * switches between the loading, body and empty groups. The flags mLoading, mEndOfFile,
 * mPullToRefresh and mOnceRequest are shared by the scroll and refresh listeners and the
 * callbacks, and they decide when another request may start.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandAdapter;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.BrandListModel;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MemberExtraBrandListFragment extends EFBaseFragment {

	private static final String TAG = "MemberExtraBrandListFragment";

	public static final String EXTRA_CURRENT_RANK = "extra_current_rank";
	public static final String EXTRA_CURRENT_RANK_NAME = "extra_current_rank_name";

	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;

	private ViewGroup mFooterLoading;

	/**
	 * Taken from the arguments; it is 0 and the name is null when no bundle is given. Both are
	 * forwarded unchanged to every list that is opened.
	 */
	private int mCurrent_rank;
	private String mCurrent_rank_name;
	
	private String mTitle;

	private boolean mEnableTitle = true;
	/**
	 * Set to false in onCreate, so the footer bottom stays hidden and onStart/onStop hide and then
	 * restore the activity's tab menu.
	 */
	private boolean mEnableMenu = true;
	private boolean mEnableRefreash = true;

	private ViewGroup mFooterBottom;

	private PullToRefreshListView mList;

	private BrandAdapter mAdapter;
	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;

	private FailOverOnLoadListener<BrandListModel> mBrandListListener;

	/**
	 * When true, the first reply marks end of file, so the scroll listener never pages and the
	 * footer spinner stays hidden.
	 */
	private boolean mOnceRequest;
	private boolean mPullToRefresh;
	private boolean mLoading;
	private boolean mEndOfFile;
	/**
	 * Never assigned in this class, so it stays 0 and the next start offset is just the adapter
	 * count.
	 */
	private int mPositionOfStartOfHavingData;
	private int mLimitRquest;
	private RequestUrlUtil mRequestURL;

	private RequestPoolManager mRPM;
	private AppSettingManager mSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build(this.getActivity()
				.getApplicationContext());
		mHICM = new HttpImageCacheManager(this.getActivity()
				.getApplicationContext());
		mSetting = new AppSettingManager(this.getActivity()
				.getApplicationContext());
		mRPM = RequestPoolManager.getInstance(this.getActivity()
				.getApplicationContext(), mClient);
		// The adapter lives from onCreate rather than onCreateView, so it keeps its rows while the
		// view is destroyed on the back stack; on return, onResume finds it non-empty and shows
		// the body without fetching again.
		mAdapter = new BrandAdapter(getActivity(), R.layout.list_row_brand,
				mHICM);

		Bundle bundle = getArguments();
		if (bundle != null) {
			mCurrent_rank = bundle.getInt(EXTRA_CURRENT_RANK);
			mCurrent_rank_name = bundle.getString(EXTRA_CURRENT_RANK_NAME);
		}

		mEnableMenu = false;
		mEnableRefreash = false;

		mOnceRequest = true;
		mRequestURL = new RequestUrlUtil();
		// These parameters are fixed for the fragment's life; start and limit are set again on
		// every request.
		mRequestURL.setUrl(AppConfig.getURLBrandsForGET());
		mRequestURL.putParam("_execution_mode", "production");
		mRequestURL.putParam("predicate", "pal-privileged-brand");

		// One request asks for up to 2000 brands; a reply with fewer rows than this marks end of
		// file.
		mLimitRquest = 2000;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_member_extra_brandlist,
				container, false);

		mGroupLoading = (ViewGroup) root.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);

		mGroupBody = (ViewGroup) root.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);

		mGroupEmpty = (ViewGroup) root.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);

		View btn_back = root.findViewById(R.id.header_button_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		/* ListView */
		mList = (PullToRefreshListView) root
				.findViewById(R.id.fragment_brand_list_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);

		// Footer View for last table row
		View viw_bottom = inflater.inflate(R.layout.list_footer, null);
		// The footer is added before setAdapter, which older ListView versions require; passing
		// false makes it unselectable, so it never reaches the item click handler.
		mList.getRefreshableView().addFooterView(viw_bottom, null, false);

		mFooterLoading = (ViewGroup) viw_bottom
				.findViewById(R.id.list_footer_loading);
		// Because mOnceRequest is already true here, the spinner starts out hidden.
		mFooterLoading.setVisibility(!mOnceRequest && !mEndOfFile ? View.VISIBLE
				: View.GONE);

		mFooterBottom = (ViewGroup) viw_bottom
				.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// A pull during an in-flight load only ends the refresh animation, so two
					// requests never overlap.
					if (!mLoading) {
						// not loading yet: reload from the first item
						mPullToRefresh = true;
						requestListData();
					} else {
						mList.onRefreshComplete();
					}
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {

				}

			});
		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);

		}

		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Detects when the last row is visible; for example, 20 total, 12 first visible
				// and 8 visible gives 20 == 20. totalItemCount includes header and footer views.
				if (!adapterIsEmpty() && totalItemCount > 0
						&& totalItemCount == firstVisibleItem
								+ visibleItemCount) {

					if (!mOnceRequest && !mLoading && !mEndOfFile) {
						requestListData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position includes the inner ListView's header rows, so the lookup goes through
				// that ListView, whose getItemAtPosition accounts for headers, instead of indexing
				// mAdapter.
				ListView realList = mList.getRefreshableView();
				BrandData data = (BrandData) realList
						.getItemAtPosition(position);

				Fragment fm = new MemberExtraListFragment();
				Bundle args = new Bundle();
				args.putString("extra_mode",
						"extra_mode_brand");
				args.putString("extra_brand_id",
						data.getId());
				args.putString("extra_brand_name",
						data.getName());
				args.putInt("extra_current_rank",
						mCurrent_rank);
				args.putString("extra_current_rank_name",
						mCurrent_rank_name);
				// The logo key is left out when the brand has no images.
				if (data.getImages() != null && data.getImages().size() > 0) {
					args.putString("extra_brand_logo",
							((ImageData) data.getImages().get(0)).getUrl());
				}
				fm.setArguments(args);
				((EFBaseActivity) getActivity()).showFragment(fm);
			}
		});

		mList.setAdapter(mAdapter);

		// Do not enable click, click event handle to ListView.
		mList.setClickable(false);

		// This must run before onResume calls requestListData, or the request would be given a
		// null listener.
		setupListeners();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Listeners and view references are dropped because the fragment outlives its view; the
		// load callbacks check mList != null to skip UI updates after this.
		mList.getRefreshableView().setAdapter(null);
		mList.setAdapter(null);
		mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mList.setOnScrollListener(null);
		mList.setOnItemClickListener(null);
		mList = null;

		mGroupBody = null;
		mGroupEmpty = null;
		mGroupLoading = null;

		mFooterLoading = null;
		mFooterBottom = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The tab menu is hidden only while the menu is disabled, and onStop restores it under the
		// same condition.
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// Runs on the first resume and after any empty result: the flags are reset and the data is
		// fetched again; otherwise the rows already loaded are just shown.
		if (adapterIsEmpty()) {
			mLoading = false;
			mEndOfFile = false;
			requestListData();
		} else {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
		}
	}

	private void requestListData() {
		mLoading = true;
		// A pull refresh restarts at 0; otherwise loading continues after the loaded rows, for
		// example 0 + 40 rows gives start 40.
		mRequestURL.putParam("start", mPullToRefresh ? 0 : getCurrentStart());
		mRequestURL.putParam("limit", mLimitRquest);

		mClient.requestGet(mRequestURL.getGetUrl(), BrandListModel.class,
				mBrandListListener);
	}

	private int getCurrentStart() {
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private boolean adapterIsEmpty() {
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	private void setupListeners() {
		mBrandListListener = new FailOverOnLoadListener<BrandListModel>(
				getActivity(), mClient) {

			@Override
			public void onFailAccess(String url, String msg, int code,
					boolean isPostAccess) {
				super.onFailAccess(url, msg, code, isPostAccess);
				// Marking end of file stops the scroll listener from retrying; only a resume with
				// an empty adapter or a pull refresh asks again.
				mEndOfFile = true;
				mLoading = false;
				mAdapter.notifyDataSetChanged();

				if (mList != null) {

					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);

					// When the adapter is empty, this visibility is overridden right below.
					mFooterLoading
							.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE
									: View.GONE);

					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
						mFooterLoading.setVisibility(View.GONE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}

					if (mPullToRefresh) {
						mPullToRefresh = false;
						mList.onRefreshComplete();
					}
				}
			}

			@Override
			public void onLoad(String url, BrandListModel newModel) {
				Log.d(TAG, "onLoad()");

				// Old rows are cleared only once a refresh reply arrives, so a failed refresh
				// leaves the previous list on screen.
				if (mPullToRefresh) {
					mEndOfFile = false;
					mAdapter.clear();
				}

				// The list is scrolled back to the top when the new rows start from an empty list.
				if (adapterIsEmpty() && mList != null) {
					ListView list = mList.getRefreshableView();
					list.setSelection(0);
				}

				BrandData data = null;
				boolean differentData = false;
				// differentData becomes true only if the reply holds at least one brand; data just
				// ends up as the last one.
				for (BrandData model : newModel.getData()) {
					data = model;
					mAdapter.add(data);
					differentData = true;
				}

				mLoading = false;

				// End of file comes from an empty reply, single-request mode, or a short page; for
				// example, 150 rows against a limit of 2000 ends it.
				if (!differentData || mOnceRequest) {
					mEndOfFile = true;
				} else if (mLimitRquest > newModel.getData().size()) {
					mEndOfFile = true;
				}

				mAdapter.notifyDataSetChanged();

				if (mList != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);

					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}

					mFooterLoading
							.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE
									: View.GONE);

					// The flag is cleared after use, so the next request continues from the
					// adapter count instead of 0.
					if (mPullToRefresh) {
						mPullToRefresh = false;
						mList.onRefreshComplete();
					}
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always reports the key as not handled.
		return false;
	}
}
