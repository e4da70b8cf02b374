/*
 * Shows a paged, pull-to-refresh list of member coupons, fetched as CouponListModel JSON, for
 * either the shared group or one brand, depending on the mode in the fragment arguments. onCreate
 * builds the request URL and its filter parameters, and onCreateView wires the list, the footer
 * and the rank header. onResume starts the first fetch through requestListData, which passes the
 * listener built in setupListeners. That listener's onLoad hands rows to showList, and its
 * onFailAccess stops paging; both switch between the loading, body and empty groups. The flags
 * mLoading, mEndOfFile and mPullToRefresh are shared by all these paths and decide when another
 * page may be requested.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.CouponAdapter;
import com.quanovo.staffsnap.model.CouponListModel;
import com.quanovo.staffsnap.model.CouponModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.UserLoginManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MemberExtraListFragment extends EFBaseFragment {

	private static final String TAG = "MemberExtraListFragment";

	public static final String EXTRA_MODE_PALGROUP = "extra_mode_palgroup";
	public static final String EXTRA_MODE_BRAND = "extra_mode_brand";

	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_BRAND_ID = "extra_brand_id";
	public static final String EXTRA_BRAND_NAME = "extra_brand_name";
	public static final String EXTRA_BRAND_LOGO = "extra_brand_logo";
	public static final String EXTRA_CURRENT_RANK = "extra_current_rank";
	public static final String EXTRA_CURRENT_RANK_NAME = "extra_current_rank_name";

	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
	private UserLoginManager mULM;
	private RequestPoolManager mRPM;

	private Mode mMode;
	private CouponAdapter mAdapter;
	private RequestUrlUtil mRequestURL;
	private FailOverOnLoadListener<CouponListModel> mCouponListAtFirstListener;

	/**
	 * Exactly one of the loading, body and empty groups is meant to be visible; mFooterLoading is
	 * the spinner at the end of the list while more pages may come.
	 */
	private ViewGroup mGroupLoading, mGroupBody, mGroupEmpty, mFooterLoading, mFooterBottom;
	private PullToRefreshListView mList;
	/**
	 * mLoading blocks overlapping requests, mEndOfFile stops scroll paging after a short, empty or
	 * failed page, and mPullToRefresh marks the current request as a reload from offset 0.
	 */
	private boolean mLoading, mOnceRequest, mEndOfFile, mPullToRefresh;
	/**
	 * mPositionOfStartOfHavingData is added to the adapter count to get the next page's start
	 * offset; mLimitRquest is the page size.
	 */
	private int mLimitRquest, mPositionOfStartOfHavingData, mCurrent_rank;
	private String mCurrent_rank_name, mBrandId, mBrandName, mBrandLogo;

	/**
	 * Both arrays are indexed by the member rank, which onCreateView clamps so that ranks past the
	 * end use the last entry.
	 */
	private int[] rank_colors = { 0, R.color.rank_regular, R.color.rank_bronze, R.color.rank_silver, R.color.rank_gold, R.color.rank_pratinum, R.color.rank_brack,};
	private int[] rank_icons = { 0, R.drawable.icon_member_regular, R.drawable.icon_member_bronze, R.drawable.icon_member_silver, R.drawable.icon_member_gold,
			R.drawable.icon_member_pratinum, R.drawable.icon_member_black,
	};

	public MemberExtraListFragment() {
	}

	private enum Mode {
		palgroup, brand
	};

	private boolean mEnableTitle = true;
	private boolean mEnableMenu = false;
	private boolean mEnableRefreash = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPositionOfStartOfHavingData = 0;

		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mULM = UserLoginManager.getInstance(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			String mode = bundle.getString(EXTRA_MODE);

			// Palgroup mode keeps pull-to-refresh. Brand mode turns it off and reads the brand id,
			// name and logo, which are used for the query, the header logo and the detail screen.
			if (EXTRA_MODE_PALGROUP.equals(mode)) {
				mMode = Mode.palgroup;
				mEnableRefreash = true;
			} else if (EXTRA_MODE_BRAND.equals(mode)) {
				mMode = Mode.brand;
				// Entering brand mode drops any coupon list left in the shared ActivityBridgeData
				// holder.
				ActivityBridgeData.coupons = null;
				mEnableRefreash = false;

				mBrandId = bundle.getString(EXTRA_BRAND_ID);
				mBrandName = bundle.getString(EXTRA_BRAND_NAME);
				mBrandLogo = bundle.getString(EXTRA_BRAND_LOGO);
			}

			// Bundle.getInt yields 0 when the key is absent, so a missing rank selects the first
			// array entry.
			mCurrent_rank = bundle.getInt(EXTRA_CURRENT_RANK);
			mCurrent_rank_name = bundle.getString(EXTRA_CURRENT_RANK_NAME);
		}

		// The adapter is created here rather than in onCreateView, so loaded rows survive when the
		// view is destroyed and rebuilt.
		mAdapter = new CouponAdapter(this.getActivity(), R.layout.list_row_member_extra, mHICM, null, mRPM);

		mOnceRequest = false;

		mRequestURL = new RequestUrlUtil();
		mRequestURL.setUrl(AppConfig.getURLCouponsForGET());
		
		
		// These parameters stay fixed; start and limit are set again on every request in
		// requestListData.
		mRequestURL.putParam("_execution_mode", "production");
		switch (mMode) {
			case palgroup:
				mRequestURL.putParam("tags", "company.coupon.category.クーポン種別.特典.共通");
				break;
		
			case brand:				
				mRequestURL.putParam("tags", "company.coupon.category.クーポン種別.特典.ブランド");
				mRequestURL.putParam("brands", mBrandId);
				break;

			default:
				break;
		}

		// A page that returns fewer than this many rows is treated as the last one in showList.
		mLimitRquest = 40;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_member_extra_list, container, false);

		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		// The view starts in the loading state; onResume, showList or onFailAccess switch it
		// later.
		mGroupLoading.setVisibility(View.VISIBLE);

		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);

		mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);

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

		if (Mode.brand == mMode) {
			ImageView vLogo = (ImageView) view.findViewById(R.id.fragment_member_extra_image_logo);
			mHICM.request(mBrandLogo, vLogo);
		}

		// Out-of-range ranks fall back to the last entry: with seven entries, a rank of 9 uses
		// index 6.
		int current_rank = mCurrent_rank < rank_colors.length ? mCurrent_rank : rank_colors.length - 1;
		view.findViewById(R.id.fragment_member_extra_text_status_label).setBackgroundResource(rank_colors[current_rank]);
		view.findViewById(R.id.fragment_member_extra_logo_current_rank).setBackgroundResource(rank_icons[current_rank]);
		((TextView) view.findViewById(R.id.fragment_member_extra_text_current_rank)).setText(mCurrent_rank_name);

		mList = (PullToRefreshListView) view.findViewById(R.id.fragment_coupon_list_list);
		mList.setFadingEdgeLength(0);
		mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mList.setShowIndicator(false);
		View footerView = inflater.inflate(R.layout.list_footer, null);
		// The footer is added as non-selectable, so clicks on it never reach the item listener.
		mList.getRefreshableView().addFooterView(footerView, null, false);

		mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
		mFooterLoading.setVisibility(!mOnceRequest && !mEndOfFile ? View.VISIBLE : View.GONE);

		mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(!mEnableMenu ? View.GONE : View.VISIBLE);

		// This repeats the mode set above and then either attaches the pull handler or turns
		// pulling off entirely.
		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// While a request is already running, the pull gesture is closed at once
					// instead of starting a second request.
					if (!mLoading) {
						mPullToRefresh = true;
						requestListData();
					} else {
						mList.onRefreshComplete();
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				}
			});

		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when the last row, footer included, comes into view. The
				// empty check leaves the first load to onResume.
				if (!adapterIsEmpty() && totalItemCount > 0 && (totalItemCount == firstVisibleItem + visibleItemCount)) {
					if (!mOnceRequest && !mLoading && !mEndOfFile) {
						requestListData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int status) {
				switch (status) {
					case SCROLL_STATE_IDLE:
						if (mEnableMenu) {
						}
						break;

					case SCROLL_STATE_TOUCH_SCROLL:
						if (mEnableMenu) {
						}
						break;
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
				// The tapped coupon goes to the detail fragment both as its id argument and
				// through ActivityBridgeData.couponData. In palgroup mode the brand fields are
				// null.
				CouponModel.CouponData data = (CouponModel.CouponData) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);

				Fragment fragment = new MemberExtraDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putString("extras_coupon_id", data.getId());
				bundle.putString(MemberExtraListFragment.EXTRA_BRAND_ID, mBrandId);
				bundle.putString(MemberExtraListFragment.EXTRA_BRAND_NAME, mBrandName);
				bundle.putString(MemberExtraListFragment.EXTRA_BRAND_LOGO, mBrandLogo);

				ActivityBridgeData.couponData = data;
				fragment.setArguments(bundle);

				((EFBaseActivity) getActivity()).showFragment(fragment);
			}
		});

		mList.setAdapter(mAdapter);
		// The listener must exist before any request is sent, because requestListData passes
		// mCouponListAtFirstListener; onResume runs after this method.
		setupListeners();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Adapter and listeners are detached and the view fields nulled; the load callbacks check
		// mList for null before touching any view, since a response can arrive after this.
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
		// The tab menu stays hidden while this fragment is started and comes back in onStop.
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
		
		Log.d(TAG, "onResume()");
		
		// refresh() may empty the adapter, so the checks below see an empty list and start a full
		// reload.
		refresh();

		// With no rows yet, or a pull in progress, the loading state is shown until the response
		// arrives.
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}

		// Fetches only when the list is empty and nothing is in flight; otherwise the rows already
		// loaded are shown as they are.
		if (adapterIsEmpty() && !mLoading) {
			requestListData();

		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
		}

		mAdapter.notifyDataSetChanged();
	}

	private void requestListData() {
		mLoading = true;

		if (mPullToRefresh) {
			// On a pull, the cached entry for the base URL is cleared before reloading, so stale
			// results are not served.
			mClient.clearEndpoint(mRequestURL.getClearUrl());
		}

		// A pull always restarts at 0. Otherwise, with 40 rows loaded and offset 0, the next
		// request asks for start=40, limit=40.
		mRequestURL.putParam("start", mPullToRefresh ? 0 : getCurrentStart());
		mRequestURL.putParam("limit", this.mLimitRquest);

		mClient.requestGet(mRequestURL.getGetUrl(), CouponListModel.class, mCouponListAtFirstListener);
	}

	private void setupListeners() {
		// On failure, paging stops so that scrolling does not retry endlessly, and the empty group
		// appears if nothing has been loaded yet.
		mCouponListAtFirstListener = new FailOverOnLoadListener<CouponListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String errmsg, int httpCode, boolean isFail) {
				super.onFailAccess(url, errmsg, httpCode, isFail);
				mEndOfFile = true;
				mLoading = false;

				mAdapter.notifyDataSetChanged();

				if (mList != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);

					mFooterLoading.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE : View.GONE);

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
				// The pull flag is reset even when the view is gone, so the next resume does not
				// treat a later load as a reload.
				mPullToRefresh = false;
			}

			@Override
			public void onLoad(String url, CouponListModel model) {
				Log.d(TAG, "onLoad()");
				showList(model.getData());
			}
		};
	}

	private void showList(ArrayList<CouponModel.CouponData> coupons) {
		// A pull replaces the list instead of appending, and it allows paging again.
		if (mPullToRefresh) {
			mEndOfFile = false;
			mAdapter.clear();
		}
		
		boolean addition = false;
		if (null != coupons && coupons.size() > 0) {
			// Each page is sorted by coupon limit date, earliest first. The sort covers this page
			// only, so rows are not re-sorted across pages.
			Object[] oa = coupons.toArray();
			Arrays.sort(oa, new DataComparator());
			coupons.clear();
			
			for (Object o : oa) {
				coupons.add((CouponModel.CouponData)o);
			}	
		}

		if (null != coupons) {
			for (CouponModel.CouponData r : coupons) {
				mAdapter.add(r);
				addition = true;
			}
		}

		mLoading = false;

		// With a limit of 40, a page of 25 rows ends paging and a page of 40 keeps it going; a
		// null or empty page always ends it.
		if (addition && !mOnceRequest) {
			if (mLimitRquest > coupons.size()) {
				mEndOfFile = true;
			}
		} else {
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

			// The spinner is shown only while more pages may still come.
			mFooterLoading.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE : View.GONE);

			if (mPullToRefresh) {
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
		}
		mPullToRefresh = false;
	}

	private int getCurrentStart() {
		// Next offset to request: for example, offset 0 plus 80 loaded rows gives 80.
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private boolean adapterIsEmpty() {
		// A null adapter counts as empty, so this works even before onCreate has created it.
		return (mAdapter == null || mAdapter.getCount() == 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false so the key event is not consumed here.
		return false;
	}

	private boolean refresh() {
		boolean refresh = false;
		// When the stored flag is set, the list is reset and the cached pages for this URL are
		// cleared. The flag is then cleared, so the reset happens only once per request for it.
		if (mSetting.getBoolean("need_to_refresh_coupon")) {
			mAdapter.clear();
			mLoading = false;
			mEndOfFile = false;
			mClient.clearStartWith(mRequestURL.getClearUrl());
			mSetting.setBoolean("need_to_refresh_coupon", false);
			refresh = true;
		}

		return refresh;
	}

	/**
	 * Orders coupons by limit date, ascending. Comparing the two times directly, rather than
	 * subtracting them, avoids long-to-int overflow; equal times return 0.
	 */
	public class DataComparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			long l0 = ((CouponModel.CouponData)arg0).getCouponlimitInDate().getTime();
			long l1 = ((CouponModel.CouponData)arg1).getCouponlimitInDate().getTime();
			int ans = 0;
			
			if (l0 > l1) {
				ans = 1;
			} else if (l0 < l1) {
				ans = -1;
			}	
			
			return ans;
		}
	}
}
