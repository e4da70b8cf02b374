/*
 * Fetches a list of brands from a JSON endpoint and shows it, sorted by brand name, in a
 * pull-to-refresh list; tapping a row opens a ShopListFragment for that brand. onCreate builds the
 * client, image cache and adapter, and sets single-request mode. onCreateView builds the request
 * URL, wires the views and then calls setupListeners, which must run before any requestListData
 * call because the request passes mBrandListAtFirstListener. onResume starts the first request
 * when the adapter is empty. The listener hands results or failures to showList. The flags
 * mLoading, mEndOfFile, mPullToRefresh and mOnceRequest are shared by the scroll, refresh, request
 * and result paths.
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
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandAdapter;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.BrandListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShopBrandListFragment extends EFBaseFragment {
	/**
	 * Sent as the "limit" parameter. showList also compares it with the size of the returned batch
	 * to decide whether more data may follow.
	 */
	private int mLimitRquest;

	private static final String TAG = "BrandListFragment";
	public static final String EXTRAS_FOLLOW = "extras_follow";

	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;

	private PullToRefreshListView mList;
	private TextView mTitle;

	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;
	private BrandAdapter mAdapter;
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;

	private FailOverOnLoadListener<BrandListModel> mBrandListAtFirstListener;

	private RequestUrlUtil mRequestURL;

	/**
	 * Set when no further page should be requested: after a failure, after an empty or short
	 * batch, or after any load in single-request mode. Each request clears it.
	 */
	private boolean mEndOfFile;
	/**
	 * True from requestListData until showList runs, so scroll and pull-refresh cannot start a
	 * second request while one is pending.
	 */
	private boolean mLoading;
	/**
	 * When true, only one fetch is made: scroll paging is skipped and the footer spinner stays
	 * hidden.
	 */
	private boolean mOnceRequest;
	private boolean mPullToRefresh;
	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	private boolean mEnableRefreash = true;
	private boolean mFollow;

	/**
	 * Added to the adapter count to form the "start" offset. No code in this class assigns it, so
	 * it keeps its default of 0.
	 */
	private int mPositionOfStartOfHavingData;
	private AppSettingManager mSetting;

	public ShopBrandListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());

		mAdapter = new BrandAdapter(getActivity(), R.layout.list_row_shop_brand,
				mHICM);
		Bundle extra = getArguments();
		if (extra != null) {
			mFollow = extra.getBoolean(EXTRAS_FOLLOW, false);
		}

		// These override the field defaults. As a result the back button is shown, pull-to-refresh
		// is disabled, the footer bottom is hidden, and the tab menu is hidden while the fragment
		// is started.
		mEnableMenu = false;
		mEnableRefreash = false;
		mOnceRequest = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRequestURL = new RequestUrlUtil();
		mRequestURL.setUrl(AppConfig.getURLBrandsForGET());

		mRequestURL.putParam("_execution_mode", "production");

		// The limit is set here rather than in onCreate, so it is reset each time the view is
		// rebuilt.
		mLimitRquest = 2000;

		View v = inflater.inflate(R.layout.fragment_shop_brandlist, container,
				false);
		v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
		mGroupLoading = (ViewGroup) v.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) v.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup) v.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);

		// mEnableMenu is false after onCreate. In that case the back button is shown and pops the
		// back stack.
		if (mEnableMenu) {
			v.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);

		} else {
			v.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			v.findViewById(R.id.header_button_back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
		}

		mTitle = (TextView) v.findViewById(R.id.header_text_title);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("Shop");

		v.findViewById(R.id.fragment_shop_list_header_title).setVisibility(
				View.VISIBLE);

		mList = (PullToRefreshListView) v
				.findViewById(R.id.fragment_brand_list_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);

		mList.getRefreshableView().setScrollingCacheEnabled(false);

		View footerView = inflater.inflate(R.layout.list_footer, null);
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mFooterLoading = (ViewGroup) footerView
				.findViewById(R.id.list_footer_loading);
		// With mOnceRequest true, this evaluates to GONE no matter what mEndOfFile holds.
		mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE
				: View.VISIBLE);

		mFooterBottom = (ViewGroup) footerView
				.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

		v.findViewById(R.id.header_button_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EFBaseActivity) getActivity()).sideMenuOpen(v);
					}
				});

		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// A pull during a load only ends the refresh animation, so the indicator is
					// not left spinning.
					if (!mLoading) {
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
				if (adapterIsEmpty()) {
					return;
				}

				// Fires once the last item is visible. For example, total 20, first 12 and visible
				// 8 gives 20 == 12 + 8, so the next page is requested if paging is allowed,
				// nothing is loading and the end was not reached.
				if (totalItemCount > 0
						&& (totalItemCount == firstVisibleItem + visibleItemCount)) {
					if (!mOnceRequest) {
						if (!mLoading) {
							if (!mEndOfFile) {
								requestListData();
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView listView, int status) {
				switch (status) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mEnableMenu) {
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mEnableMenu) {
					}
					break;
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is looked up through the inner ListView using the click position, so
				// the row maps to its BrandData.
				BrandData clickItem = (BrandData) mList.getRefreshableView()
						.getItemAtPosition(position);

				Fragment fragment = new ShopListFragment();
				Bundle extras = new Bundle();
				extras.putString("extras_mode", "extras_mode_brand");
				extras.putBoolean("extras_follow", mFollow);
				extras.putString("extras_brand_id", clickItem.getId());
				extras.putString("extras_brand_name", clickItem.getName());
				String logo = "";
				// If getImageData(0) or getUrl throws, for example because the brand has no image,
				// the logo is passed as an empty string.
				try {
					logo = clickItem.getImageData(0).getUrl();
				} catch (Exception e) {
				}
				extras.putString("extras_brand_logo", logo);
				fragment.setArguments(extras);

				((EFBaseActivity) getActivity()).showFragment(fragment);
			}
		});
		mList.setAdapter(mAdapter);
		setupListeners();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter and listeners and drops the view references. showList checks mList
		// for null, so a response that arrives after this only updates the adapter.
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
		// Hides the tab menu while this screen is started. onStop shows it again.
		if (!mEnableMenu) {
			if (getActivity() != null) {
				((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu) {
			if (getActivity() != null) {
				((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// display
		Log.d(TAG, "onResume()");
		// When the list is empty or a refresh is pending, the loading group is shown until
		// showList swaps it for the body.
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}

		// A fetch happens only when there is no data and nothing is loading. When returning with
		// data already loaded, the body is shown directly.
		if (adapterIsEmpty() && !mLoading) {
			requestListData();
		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
		}
	}

	private void requestListData() {
		mLoading = true;
		// Cleared here so a refresh or retry can reach showList's end decision again.
		mEndOfFile = false;

		int position;
		// A pull refresh restarts at 0. Otherwise the start is the offset plus the adapter count:
		// 0 + 0 = 0 on the first load, and 0 + 2000 after a full first page.
		if (mPullToRefresh) {
			position = 0;
		} else {
			position = getCurrentStart();
		}

		mRequestURL.putParam("start", position);
		mRequestURL.putParam("limit", mLimitRquest);

		mClient.requestFastGet(mRequestURL.getGetUrl(), BrandListModel.class,
				mBrandListAtFirstListener);
	}

	// ***
	// リスナーの設定
	//
	private void setupListeners() {
		mBrandListAtFirstListener = new FailOverOnLoadListener<BrandListModel>(
				getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String serverMessage,
					int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, serverMessage, httpResponseCode,
						isPostAccess);
				Log.d(TAG, "onFailAccess()");
				// Marking the end stops the scroll listener from retrying. showList(null) keeps
				// the current rows and only updates the loading and empty views.
				mEndOfFile = true;
				showList(null);
			}

			@Override
			public void onLoad(String url, BrandListModel p) {
				Log.d(TAG, "onLoad()");
				showList(p.getData());
			}
		};
	}

	// ***
	// リストの表示
	//
	private void showList(List<BrandData> datas) {
		if (datas != null) {
			boolean addade = false;
			// A refresh replaces the rows rather than appending to them.
			if (mPullToRefresh) {
				mEndOfFile = false;
				mAdapter.clear();
			}

			// Only this batch is sorted, on a copy, and it is appended after the existing rows.
			// Order therefore holds within each page, not across pages.
			ArrayList<BrandData> sortList = new ArrayList<BrandData>(datas);
			Collections.sort(sortList, BrandData.brandnameComparator());
			for (BrandData data : sortList) {
				mAdapter.add(data);
				addade = true;
			}

			// With a limit of 2000, a batch of 150 gives 2000 > 150, so the end is reached. In
			// single-request mode the end is always reached after a load.
			if (!addade || mOnceRequest) {
				mEndOfFile = true;
			} else {
				if (mLimitRquest > datas.size()) {
					mEndOfFile = true;
				}
			}
		}

		// Cleared even when datas is null, so a failure does not block later requests.
		mLoading = false;
		mAdapter.notifyDataSetChanged();

		// The view may already be destroyed, and the group and footer fields are then null.
		if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			if (adapterIsEmpty()) {
				mGroupEmpty.setVisibility(View.VISIBLE);
			} else {
				mGroupEmpty.setVisibility(View.GONE);
			}

			mFooterLoading.setVisibility(mEndOfFile || mOnceRequest ? View.GONE
					: View.VISIBLE);

			if (mPullToRefresh) {
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
		}
		// Also cleared when there is no view, so the next onResume does not treat the screen as
		// still refreshing.
		mPullToRefresh = false;
	}

	private int getCurrentStart() {
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private boolean adapterIsEmpty() {
		// A null adapter counts as empty.
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false and acts on no key.
		return false;
	}
}
