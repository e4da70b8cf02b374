/*
 * Shows a paged, pull-to-refresh list of blog content cells that changes by mode: all posts,
 * followed brands, followed shops or liked posts. The fragment arguments pick the mode in
 * onCreate, and onCreateView builds the matching request URL and wires the list listeners.
 * onResume, a pull-down or a scroll to the bottom calls requestListData, which may first refetch
 * the current user and then asks the JSON cache for a page and pre-requests a later one. Replies
 * reach showList through the two FailOverOnLoadListener fields, which appends rows, sets the
 * end-of-data and loading flags and switches between the loading, body and per-mode empty views.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BlogCellAdapter;
import com.quanovo.staffsnap.model.BlogListModel;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class BlogGridFragment extends EFBaseFragment {
	/**
	 * Picks the query parameters in onCreateView, the read-only dialog key in showList, the empty
	 * view in showList and the one-shot reload flag in isReload.
	 */
	public enum Mode {
		FOLLOWBRAND, FOLLOWSHOP, LIKE, ALL;
	}

	private static final String TAG = "BlogGridFragment";
	private ViewGroup mGroupTitle;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private ViewGroup mGroupLoading;
	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;
	private PullToRefreshListView mList;
	private FailOverOnLoadListener<BlogListModel> mBlogGridListener;
	private FailOverOnLoadListener<UserModel> mUserListener;
	private JsonCacheManager mClient;
	private AppSettingManager mSetting;
	private HttpImageCacheManager mHICM;
	private RequestPoolManager mRPM;
	private BlogCellAdapter mAdapter;
	private RequestUrlUtil mRequestURL;
	/**
	 * True from requestListData until showList runs; it blocks a second page request from a scroll
	 * or pull-down while one is outstanding.
	 */
	private boolean mLoading;
	private boolean mPullToRefresh;
	/**
	 * Set once a reply brings fewer than mLimitRquest items, no items or a failure, so that
	 * scrolling stops asking for pages and the footer spinner hides.
	 */
	private boolean mEndOfFile;
	/**
	 * When true, the scroll listener never loads more pages and showList always marks the end of
	 * data; nothing here sets it to true.
	 */
	private boolean mOnceRequest;
	private int mPositionOfStartOfHavingData;
	/**
	 * Page size, set in onCreateView, that is sent as the limit parameter and compared with the
	 * reply size.
	 */
	private int mLimitRquest;
	private Mode mMode = Mode.ALL;
	private NewStatusManager mNewMan;
	/**
	 * View ids handed to BlogCellAdapter together with the row layout.
	 */
	private int[] cellResId = new int[] { R.id.grid_cell_content1, R.id.grid_cell_content2 };

	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	private boolean mEnableRefreash = true;
	private ViewGroup mGroupFollowBlogEmpty;
	private ViewGroup mGroupFollowShopEmpty;
	private ImageButton mFollowShop;
	public static final String EXTRA_SHOW_TITLE = "extra_show_title";
	public static final String EXTRA_SHOW_MENU = "extra_show_menu";
	public static final String EXTRA_MODE = "extra_mode";
	/**
	 * Accepted values for the EXTRA_MODE argument; any other value, or none, selects Mode.ALL.
	 */
	public static final String MODE_FOLLOWBRAND = "mode_followbrand";
	public static final String MODE_FOLLOWSHOP = "mode_followshop";
	public static final String MODE_LIKE = "mode_like";
	public static final String MODE_ALL = "mode_all";
	private String mModeString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);
		mAdapter = new BlogCellAdapter(getActivity(), R.layout.list_row_cell_blog, cellResId, mHICM);

		// With no arguments the defaults stay in place: title and menu shown, mode ALL.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mEnableTitle = bundle.getBoolean(EXTRA_SHOW_TITLE, true);
			mEnableMenu = bundle.getBoolean(EXTRA_SHOW_MENU, true);
			mModeString = bundle.getString(EXTRA_MODE);
			if (MODE_FOLLOWBRAND.equals(mModeString)) {
				mMode = Mode.FOLLOWBRAND;
			} else if (MODE_FOLLOWSHOP.equals(mModeString)) {
				mMode = Mode.FOLLOWSHOP;
			} else if (MODE_LIKE.equals(mModeString)) {
				mMode = Mode.LIKE;
			} else {
				mMode = Mode.ALL;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The URL holds only the fixed filter parameters here; requestListData adds start and
		// limit before each call.
		mLimitRquest = 20;
		mRequestURL = new RequestUrlUtil();
		switch (mMode) {
		case FOLLOWBRAND:
			mRequestURL.setUrl(AppConfig.getURLBlogForGET());
			mRequestURL.putParam("_execution_mode", "production");
			mRequestURL.putParam("with", "content,like");
			break;
		case FOLLOWSHOP:
			mRequestURL.setUrl(AppConfig.getURLBlogForGET());
			mRequestURL.putParam("_execution_mode", "production");
			mRequestURL.putParam("shopfollow", "true");
			mRequestURL.putParam("with", "content,like");
			break;
		case LIKE:
			mRequestURL.setUrl(AppConfig.getURLBlogForGET());
			mRequestURL.putParam("_execution_mode", "production");
			mRequestURL.putParam("like", "true");
			mRequestURL.putParam("with", "content,like");
			mRequestURL.putParam("orderby", "like");
			break;
		case ALL:
			mRequestURL.setUrl(AppConfig.getURLBlogForGET());
			mRequestURL.putParam("_execution_mode", "production");
			mRequestURL.putParam("with", "content,like");
			break;
		default:
			break;
		}
		// The loading view starts visible and the body and all empty views hidden; showList or
		// onResume swaps them once data is known.
		View view = inflater.inflate(R.layout.fragment_blog_grid, container, false);
		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);
		mGroupFollowShopEmpty = (ViewGroup) view.findViewById(R.id.group_shop_empty);
		mGroupFollowShopEmpty.setVisibility(View.GONE);
		mFollowShop = (ImageButton) view.findViewById(R.id.fragment_top_button_addfollowedshop);
		mGroupFollowBlogEmpty = (ViewGroup) view.findViewById(R.id.group_blog_empty);
		mGroupFollowBlogEmpty.setVisibility(View.GONE);
		if (mEnableTitle) {
			mGroupTitle = (ViewGroup) view.findViewById(R.id.group_title);
			if (!mEnableTitle) {
				ViewGroup.LayoutParams layoutParams = mGroupTitle.getLayoutParams();
				layoutParams.height = 0;
				mGroupTitle.setLayoutParams(layoutParams);
			}
			// With the tab menu enabled the back button is hidden; without it the button pops this
			// fragment off the activity's back stack.
			if (mEnableMenu) {
				view.findViewById(R.id.header_button_back).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
				view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				});
			}
		} else {
			view.findViewById(R.id.group_title).setVisibility(View.GONE);
		}
		// The add-shop button opens ShopMenuFragment with extras_follow set to true.
		if (mFollowShop != null) {
			mFollowShop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Fragment fragment = new ShopMenuFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("extras_follow", true);
					fragment.setArguments(bundle);
					((EFBaseActivity) BlogGridFragment.this.getActivity()).showFragment(fragment);
				}
			});
		}

		mList = (PullToRefreshListView) view.findViewById(R.id.fragment_item_list_grid);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		mList.getRefreshableView().setScrollingCacheEnabled(false);
		// ヘッダ、フッダ追加
		View headerView = inflater.inflate(R.layout.list_header_cell, null);
		// Header and footer are added as non-selectable rows, so the list's total item count is
		// two more than the number of content items.
		mList.getRefreshableView().addHeaderView(headerView, null, false);
		View footerView = inflater.inflate(R.layout.list_footer_cell, null);
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
		// The footer spinner shows only while more pages can still be fetched.
		mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE : View.VISIBLE);

		mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);
		// The bottom footer takes the activity's footer height and is visible only when the menu
		// is enabled.
		ViewGroup.LayoutParams params = mFooterBottom.getLayoutParams();
		params.height = ((EFBaseActivity) getActivity()).getFooterHeight();
		mFooterBottom.setLayoutParams(params);

		// リフレッシュリスナー設定
		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull during a load only ends the refresh indicator; otherwise it hides the
					// empty views and reloads from the first page.
					if (!mLoading) {
						mGroupFollowShopEmpty.setVisibility(View.GONE);
						mGroupFollowBlogEmpty.setVisibility(View.GONE);
						mGroupEmpty.setVisibility(View.GONE);
						// Top画面のDataを再フェッチ
						mSetting.setBoolean("need_to_refresh_top_data", true);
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

		// 続きを読み込むリスナー設定
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Loads the next page when the last row, the footer included, comes into view: with 42
			// rows, a first visible index of 30 and 12 visible rows, 30 + 12 = 42 triggers a
			// request unless one is running or the data has ended.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 一覧が空の場合は何もしない
				if (adapterIsEmpty() || totalItemCount <= 0)
					return;
				// 一技表示後は終了
				if (mOnceRequest) {
					return;
				}

				// 一覧を上から全て表示した場合、読み込みを実行する
				if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
					if (!mLoading && !mEndOfFile) {
						requestListData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView listView, int status) {
				switch (status) {
				case SCROLL_STATE_IDLE:
					if (mEnableMenu) {
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					if (mEnableMenu) {
					}
					break;
				default:
					break;
				}
			}
		});
		// リストリスナー設定
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
				// Positions outside the adapter's data are ignored.
				List<ContentData> datas = mAdapter.getDatas();
				if (position < 0 || position >= datas.size())
					return;
				ContentData contentData = datas.get(position);
				// The chosen item is passed through the static ActivityBridgeData field, and its
				// id goes to BlogDetailFragment as extras_id.
				ActivityBridgeData.contentData = contentData;
				Fragment fragment = new BlogDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putString("extras_id", contentData.getId());
				fragment.setArguments(bundle);
				((EFBaseActivity) getActivity()).showFragment(fragment);
			}
		});
		// new mark
		if (mNewMan != null) {
			// The tab's new-mark is keyed by the parent fragment's class name, or by
			// NewsListFragment when there is no parent.
			Fragment fragment = getParentFragment();
			String fragmentName;
			if (fragment != null) {
				fragmentName = fragment.getClass().getSimpleName();
			} else {
				fragmentName = NewsListFragment.class.getSimpleName();
			}
			if (getActivity() != null) {
				((EFBaseActivity) getActivity()).setTabMenuNew(fragmentName, mNewMan.count() > 0);
			}
		}
		mList.setAdapter(mAdapter);
		// setupListeners must run before any request is sent, because requestListData hands these
		// listener fields to the client.
		setupListeners();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter and listeners and drops the view references; showList checks mList
		// for null because a reply can arrive after this.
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
		// When the menu is disabled, the tab menu is hidden while this fragment is started and
		// shown again in onStop.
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
		// A reload empties the adapter and clears every cached response whose URL starts with this
		// list's base URL, so the next request goes to the network.
		if (isReload()) {
			mAdapter.clear();
			mLoading = false;
			mEndOfFile = false;
			mClient.clearStartWith(mRequestURL.getClearUrl());
		}
		// An empty list or a pending pull-to-refresh shows the loading view until showList runs.
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
			mGroupFollowShopEmpty.setVisibility(View.GONE);
			mGroupFollowBlogEmpty.setVisibility(View.GONE);
		}
		// A request is sent only when no rows are held and none is in flight; a restored list with
		// rows is shown as it is.
		if (adapterIsEmpty() && !mLoading) {
			Log.d(TAG, "requestListData");
			requestListData();
		}
		// リフレッシュせず、最初から表示されている場合
		else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
			mGroupFollowShopEmpty.setVisibility(View.GONE);
			mGroupFollowBlogEmpty.setVisibility(View.GONE);
		}
	}

	private void requestListData() {
		// mEndOfFile is reset here so a failed or short earlier reply does not block this request.
		mLoading = true;
		mEndOfFile = false;
		// When the top-data flag is set, only the user request is sent; its onLoad clears the flag
		// and calls this method again, which then sends the list request.
		if (mSetting.getBoolean("need_to_refresh_top_data")) {
			RequestUrlUtil requestUrlUtil = new RequestUrlUtil();
			requestUrlUtil.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
			mClient.clearEndpoint(requestUrlUtil.getClearUrl());
			mClient.requestGet(requestUrlUtil.getGetUrl(), UserModel.class, mUserListener);
		} else {
			if (mPullToRefresh) {
				// On pull-to-refresh the cached entry for this endpoint is dropped so the first
				// page comes fresh.
				mClient.clearEndpoint(mRequestURL.getClearUrl());
			}
			// The start offset is the count of rows held plus mPositionOfStartOfHavingData; a
			// refresh always asks from 0.
			int start = getCurrentStart();
			mRequestURL.putParam("start", Integer.valueOf(mPullToRefresh ? 0 : start));
			mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
			mClient.requestGet(mRequestURL.getGetUrl(), BlogListModel.class, mBlogGridListener);
			// 次のページを先読みする
			mRequestURL.putParam("start", Integer.valueOf((mPullToRefresh ? 0 : start + mLimitRquest) + mLimitRquest));
			// A second request with a null listener only fills the cache; its start is (start +
			// limit) + limit, e.g. 0 + 20 = 20 on refresh, or 40 + 20 + 20 = 80 when 40 rows are
			// held and the limit is 20.
			mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
			mClient.requestGet(mRequestURL.getGetUrl(), BlogListModel.class, null);
		}
	}

	private void setupListeners() {

		// The listener keeps the followed_shop setting in step with the user model, then resumes
		// the list request.
		mUserListener = new FailOverOnLoadListener<UserModel>(getActivity(), mClient) {

			@Override
			public void onLoad(String url, UserModel model) {
				mSetting.setBoolean("need_to_refresh_top_data", false);
				// Starts InitActivity when the init_finish setting is not set.
				if (!mSetting.getBoolean("init_finish")) {
					startActivity(new Intent(getActivity(), InitActivity.class));
				}
				// followed_shop becomes false when the request pool holds shop_follow or the user
				// has no followed shops; showList reads it to choose the FOLLOWSHOP empty view.
				if (mRPM.contains("shop_follow") || model.getData().getShop_follow() == null
						|| model.getData().getShop_follow().size() <= 0) {
					mSetting.setBoolean("followed_shop", false);
				} else {
					mSetting.setBoolean("followed_shop", true);
				}
				requestListData();
			}

			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				// A failure ends paging and calls showList with null, which clears mLoading and
				// hides the loading view without adding rows.
				mEndOfFile = true;
				showList(null);
			}

		};

		mBlogGridListener = new FailOverOnLoadListener<BlogListModel>(getActivity(), mClient) {

			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				Log.d("TAG", "onFailAccess");
				mEndOfFile = true;
				showList(null);
			}

			@Override
			public void onLoad(String url, BlogListModel model) {
				Log.d(TAG, "onLoad()");

				// Every reply on this listener is shown through showList; the prefetch request has
				// no listener, so only its cache entry is written.
				showList(model.getData());
			}
		};

	}

	/**
	 * A null datas means a failed request: only the loading flag, the visible views and the
	 * refresh indicator are updated.
	 */
	private void showList(List<ContentData> datas) {
		// データ
		if (datas != null) {
			// On refresh the old rows are dropped before the new page is added, so the list holds
			// only the first page.
			if (mPullToRefresh) {
				mEndOfFile = false;
				mAdapter.clear();
			}
			// Scrolls to the top only when the adapter is empty at this point, i.e. on a first
			// load or after a refresh cleared it.
			if (!adapterIsEmpty() || mList == null) {
			} else {
				mList.getRefreshableView().setSelection(0);
			}

			// If the list is still empty and the request pool holds the mode's key, a dialog shows
			// the read-only warning, as long as the fragment is active.
			if (adapterIsEmpty()) {
				boolean bStartTutorial = false;
				switch (mMode) {
				case FOLLOWBRAND:
					bStartTutorial = mRPM.contains("brand_follow");
					break;
				case FOLLOWSHOP:
					bStartTutorial = mRPM.contains("shop_follow");
					break;
				case LIKE:
					bStartTutorial = mRPM.contains("blog_like");
					break;
				default:
					break;
				}
				if (bStartTutorial && isActive()) {
					CustomDialog customDialog = new CustomDialog();
					customDialog.setResouce(R.layout.dialog_custom_ok);
					customDialog.setMessage(getString(R.string.warning_readonly));
					customDialog.show(getFragmentManager(), getTag());
				}
			}
			// bAdd stays false when the reply is an empty list.
			boolean bAdd = false;
			for (ContentData data : datas) {
				mAdapter.addData(data);
				bAdd = true;
			}
			// new mark
			if (mNewMan != null) {
				ArrayList<NewIconShowable> datasIDGettable = new ArrayList<NewIconShowable>();
				for (ContentData data : datas) {
					datasIDGettable.add(data);
				}
				mNewMan.registAll(datasIDGettable);
				if (getActivity() != null) {
					((EFBaseActivity) getActivity()).setTabMenuNew("pref_new_blog_manager", mNewMan.count() > 0);
				}
			}
			// Paging ends when the page is short or empty: with a limit of 20, a reply of 13 items
			// sets mEndOfFile, while 20 items leave it false.
			if (bAdd && !mOnceRequest) {
				if (mLimitRquest > datas.size()) {
					mEndOfFile = true;
				}
			} else {
				mEndOfFile = true;
			}
		}

		// リスト表示
		mLoading = false;
		// Runs on both success and failure, so mLoading is always cleared and the adapter
		// refreshed.
		mAdapter.notifyDataSetChanged();
		if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			// An empty list shows a per-mode message: FOLLOWSHOP picks the follow-shop prompt when
			// no shop is followed, LIKE picks the blog-empty view, and the other modes use the
			// generic empty view.
			if (adapterIsEmpty()) {
				switch (mMode) {
				case FOLLOWSHOP:
					if (!mSetting.getBoolean("followed_shop")) {
						mGroupFollowShopEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.VISIBLE);
					}
					break;
				case LIKE:
					mGroupFollowBlogEmpty.setVisibility(View.VISIBLE);
					break;
				default:
					mGroupEmpty.setVisibility(View.VISIBLE);
					break;
				}
			} else {
				mGroupEmpty.setVisibility(View.GONE);
			}
			// The footer spinner is hidden once the data has ended or only one request is allowed.
			mFooterLoading.setVisibility(mEndOfFile || mOnceRequest ? View.GONE : View.VISIBLE);
			// リフレッシュ終了
			if (mPullToRefresh) {
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
		}
		// Cleared here too, so a reply that arrives after the view is destroyed still resets the
		// refresh state.
		mPullToRefresh = false;
	}

	private boolean adapterIsEmpty() {
		// A missing adapter counts as empty.
		return mAdapter == null || mAdapter.getDatasCount() == 0;
	}

	private int getCurrentStart() {
		// Example: an offset of 0 and 40 loaded rows give a start of 40.
		return mPositionOfStartOfHavingData + mAdapter.getDatas().size();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false so key events are never consumed here.
		return false;
	}

	/**
	 * Only the three follow and like modes can reload; when the request pool holds the mode's key
	 * the answer is false and the flag is left set, otherwise the flag is read and cleared so it
	 * forces one reload.
	 */
	private boolean isReload() {
		if (mMode == Mode.FOLLOWBRAND) {
			if (mRPM.contains("brand_follow")) {
				return false;
			} else {
				if (mSetting.getBoolean("need_to_refresh_blog_followbrand")) {
					mSetting.setBoolean("need_to_refresh_blog_followbrand", false);
					return true;
				}
			}
		} else if (mMode == Mode.FOLLOWSHOP) {
			if (mRPM.contains("shop_follow")) {
				return false;
			} else {
				// リロードを残している場合は更新
				if (mSetting.getBoolean("need_to_refresh_blog_followshop")) {
					mSetting.setBoolean("need_to_refresh_blog_followshop", false);
					return true;
				}
			}
		} else if (mMode == Mode.LIKE) {
			if (mRPM.contains("blog_like")) {
				return false;
			} else {
				// リロードを残している場合は更新
				if (mSetting.getBoolean("need_to_refresh_blog_like")) {
					mSetting.setBoolean("need_to_refresh_blog_like", false);
					return true;
				}
			}
		}
		return false;
	}

}
