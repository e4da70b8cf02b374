/*
 * Shows a paged, pull-to-refresh list of snaps for one of five modes chosen from the fragment
 * arguments, with a dismissible banner above it. onCreate reads the arguments, onCreateView builds
 * the request URL and wires the list, and onResume either reuses the adapter contents, reloads
 * them, or rebuilds the list after the host activity's display mode or gender changed.
 * requestListData sends the page request, first fetching the current user when a refresh flag is
 * set, and the listeners built in setupListeners pass results to showList. showList appends rows,
 * decides whether the list has ended and switches between the loading, body and empty views. The
 * flags mLoading, mEndOfFile and mPullToRefresh are shared by all these paths and decide whether
 * another request may start.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.ISO8601Parser;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.base.EFCellAdapter;
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.SnapCellAdapter;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.SnapTimeLineAdapter;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapGridFragment extends EFBaseFragment {

	/**
	 * Argument keys read in onCreate. performAppTopLinkJump also uses them to configure the search
	 * fragments it opens.
	 */
	public static final String EXTRA_SHOW_TITLE = "extra_show_title";
	public static final String EXTRA_SHOW_MENU = "extra_show_menu";
	public static final String EXTRA_SHOW_BACK_BUTTON = "extra_show_back_button";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_SEARCH = "extra_search";

	/**
	 * Values accepted under EXTRA_MODE. onCreate maps each one to a Mode. Any other value, or a
	 * missing one, leaves mMode at ALL.
	 */
	public static final String MODE_SEARCH = "mode_search";
	public static final String MODE_FOLLOW = "mode_follow";
	public static final String MODE_ALL = "mode_all";
	public static final String MODE_LIKE = "mode_like";
	public static final String MODE_FREE = "mode_free";

	private static final String TAG = "SnapGridFragment";

	private TopActivity mTopActivity = null;
	private HttpImageCacheManager mHICM = null;
	private JsonCacheManager mClient = null;
	private AppSettingManager mSetting = null;
	/**
	 * Chooses the query built in resetSnapListURL and the empty view shown by showList. It is
	 * public, so it can be read or changed from outside.
	 */
	public Mode mMode = Mode.ALL;
	public enum Mode {
		FOLLOW, ALL, LIKE, SEARCH, FREE
	}
	private FailOverOnLoadListener<UserModel> mUserListener = null;
	/**
	 * Result handlers created in setupListeners, which runs at the end of onCreateView. Requests
	 * must not start before then, because a null listener would be passed to the client.
	 */
	private FailOverOnLoadListener<SnapListModel> mSnapGridListener = null;
	/**
	 * Handler for the prefetch of a later page. It is a plain FailOverOnLoadListener, so the
	 * response is ignored apart from whatever that class does.
	 */
	private FailOverOnLoadListener<SnapListModel> mDummyListener = null;
	private FailOverOnLoadListener<FreeContentModel> mAppTopLinkListener = null;
	private SnapCellAdapter mCellAdapter = null;
	private SnapTimeLineAdapter mTimeLineAdapter = null;
	/**
	 * Either "list" or "timeline" selects the adapter in getAdapter. It is copied from the
	 * activity in onCreate and again in resetList, so comparing it with the activity's current
	 * value shows a change.
	 */
	private String mDisplayMode;
	private String mGender;
	/**
	 * Offset added to the adapter's count to get the next page's start. It is also handed to the
	 * detail fragment.
	 */
	private int mPositionOfStartOfHavingData;
	/**
	 * True while a pull-to-refresh or forced reload is in flight. showList then clears the adapter
	 * before adding the first page, and clears the flag when it finishes.
	 */
	private boolean mPullToRefresh;
	/**
	 * When true, paging stops after the first response and the loading footer stays hidden.
	 */
	private boolean mOnceRequest;
	/**
	 * Set once a short or failed page arrives. It stops onScroll from requesting more until a
	 * refresh or reset clears it.
	 */
	private boolean mEndOfFile;
	/**
	 * True from requestListData until showList or the failure handler runs. It blocks overlapping
	 * page requests and makes pull-to-refresh return at once.
	 */
	private boolean mLoading;
	/**
	 * Page size sent as "limit". showList compares the returned item count with it to detect the
	 * last page.
	 */
	private int mLimitRquest;
	/**
	 * Time of the last successful page. The activity's needsSnapUpdate compares against it to
	 * decide whether a reload is due.
	 */
	private Date mLikeDataUpdateTimestamp;

	/**
	 * Snap list endpoint plus its mode-specific query. requestListData changes only its start and
	 * limit parameters, and resetSnapListURL replaces it whole.
	 */
	private RequestUrlUtil mRequestURL;

	private PullToRefreshListView mList;
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private ViewGroup mGroupFollowSnapEmpty;
	private ViewGroup mGroupFollowBrandEmpty;
	private ViewGroup mGroupTitle;
	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;


	private ViewGroup mGroupAppTopLink;
	private TextView mAppTopLinkText;
	private Button mAppTopLinkButton;
	private ImageButton mAppTopLinkCloseButton;
	// JSON Object that contains all app top link data (scheme, brands, tagp,
	// message, title, etc.)
	private JSONObject mAppTopLinkData = null;

	private String mSnapTabTitle;

	private String mModeString;
	private String mTitle;
	public String mSearchCriteria;

	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	private boolean mEnableBackButton = false;
	private boolean mEnableRefreash = true;

	/**
	 * Image view ids for the three image slots of a row. Both adapters receive the same arrays,
	 * with mCellImageLayerResId as the matching overlay for each slot.
	 */
	private int[] mCellImageResId = { 
			R.id.grid_cell_simple_photo_image1, 
			R.id.grid_cell_simple_photo_image2,
			R.id.grid_cell_simple_photo_image3 
	};
	
	private int[] mCellImageLayerResId = {
			R.id.grid_cell_simple_photo_image_layer1,
			R.id.grid_cell_simple_photo_image_layer2,
			R.id.grid_cell_simple_photo_image_layer3 
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host is cast to TopActivity, so this fragment can only be attached to that activity;
		// any other host throws ClassCastException here.
		mTopActivity = (TopActivity) getActivity();

		mHICM = new HttpImageCacheManager(getActivity());
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mSetting = new AppSettingManager(getActivity());
		
		// Both adapters are created up front, and getAdapter picks one per display mode. Switching
		// modes then needs only a clear and setAdapter, not new adapters.
		mCellAdapter = new SnapCellAdapter(getActivity(),
				R.layout.list_row_cell_styling, mCellImageResId, mCellImageLayerResId,
				mHICM);
		mTimeLineAdapter = new SnapTimeLineAdapter(getActivity(),
				R.layout.list_row_cell_snap_timeline3, mCellImageResId,
				mCellImageLayerResId, mHICM);

		Bundle arguments = getArguments();
		if (arguments != null) {
			mEnableTitle = arguments.getBoolean(EXTRA_SHOW_TITLE, true);
			mEnableMenu = arguments.getBoolean(EXTRA_SHOW_MENU, true);
			mEnableBackButton = arguments.getBoolean(EXTRA_SHOW_BACK_BUTTON, false);
			mTitle = arguments.getString(EXTRA_TITLE);
			
			// Used only as a label in log lines, and in the value sent when the user refreshes or
			// scrolls.
			mSnapTabTitle = arguments.getString("snap_tab_title");
			if (mSnapTabTitle == null)
				mSnapTabTitle = "unknown";
			
			mModeString = arguments.getString(EXTRA_MODE);

			if (MODE_FOLLOW.equals(mModeString)) {
				mMode = Mode.FOLLOW;
			} else if (MODE_ALL.equals(mModeString)) {
				mMode = Mode.ALL;
			} else if (MODE_LIKE.equals(mModeString)) {
				mMode = Mode.LIKE;
				// Like mode starts without the refresh flag, so the first showList appends rather
				// than clears.
				mPullToRefresh = false;
			} else if (MODE_SEARCH.equals(mModeString)) {
				mMode = Mode.SEARCH;
				// For SEARCH and FREE, the search extra is a ready-made query string.
				// resetSnapListURL appends it verbatim.
				mSearchCriteria = arguments.getString(EXTRA_SEARCH);
			} else if (MODE_FREE.equals(mModeString)) {
				mMode = Mode.FREE;
				mSearchCriteria = arguments.getString(EXTRA_SEARCH);
			}
		}

		// Display mode and gender are snapshotted here. displayModeHasChanged later compares the
		// activity's current values against these copies.
		mDisplayMode = mTopActivity.getDisplayMode();
		mGender = mTopActivity.getGenderValue();
		
		Log.d(TAG, mSnapTabTitle + " displaymode = " + mDisplayMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// add tags param especially for snap tabs in top page. 
		resetSnapListURL();
		
		// Page size: each request asks for 40 rows.
		mLimitRquest = 40;

		View view = inflater.inflate(R.layout.fragment_styling_grid, container, false);

		// Header Button Menu
		view.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);

		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);
		mGroupFollowSnapEmpty = (ViewGroup) view.findViewById(R.id.group_styling_empty);
		mGroupFollowSnapEmpty.setVisibility(View.GONE);
		mGroupFollowBrandEmpty = (ViewGroup) view.findViewById(R.id.group_brand_empty);
		mGroupFollowBrandEmpty.setVisibility(View.GONE);
		
		mGroupAppTopLink = (ViewGroup) view.findViewById(R.id.group_app_top_link);
		mGroupAppTopLink.setVisibility(View.GONE);
		
		mAppTopLinkText = (TextView) view.findViewById(R.id.fragment_styling_grid_top_link_title);
		mAppTopLinkButton = (Button) view.findViewById(R.id.fragment_styling_grid_top_link_button);
		
		mAppTopLinkButton.setOnClickListener(new View.OnClickListener () {
			
			@Override
			public void onClick(View v) {
				if (mAppTopLinkData != null) {
					performAppTopLinkJump();
				}
			}
		});
		
		mAppTopLinkCloseButton = (ImageButton) view.findViewById(R.id.fragment_styling_grid_top_link_close_button);
		
		mAppTopLinkCloseButton.setOnClickListener(new View.OnClickListener () {
			
			@Override
			public void onClick(View v) {
				updateAppTopLinkLastShown();
			}
		});

		// Header Title
		mGroupTitle = (ViewGroup) view.findViewById(R.id.group_title);
		if (!mEnableTitle) {
			ViewGroup.LayoutParams params = mGroupTitle.getLayoutParams();
			// A zero height hides the title bar while leaving it in the layout.
			params.height = 0;
			mGroupTitle.setLayoutParams(params);
		} else {
			if (Mode.SEARCH == mMode) {
				String searchResultTitle = getActivity().getResources().getString(R.string.title_snap_search_result);
				// Falls back to the stock search-result title when no title was passed or it is
				// empty.
				searchResultTitle = (null == mTitle || "".equals(mTitle)) ? searchResultTitle : mTitle;
				((TextView) view.findViewById(R.id.header_text_title)).setText(searchResultTitle);
			}
		}

		// Header Button Menu
		view.findViewById(R.id.header_button_menu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((EFBaseActivity) getActivity()).sideMenuOpen(v);
					}
				});

		// Header Back Button
		if (!mEnableMenu && !mEnableBackButton) {
			// The back button is shown when either the menu or the back-button extra is enabled,
			// and it pops the fragment back stack.
			view.findViewById(R.id.header_button_back).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			view.findViewById(R.id.header_button_back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
		}

		// List
		mList = (PullToRefreshListView) view.findViewById(R.id.fragment_item_list_grid);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		// Scrolling cache off, plus no fading edge on the list.
		mList.getRefreshableView().setScrollingCacheEnabled(false);

		// Header
		View headerView = inflater.inflate(R.layout.list_header_cell, null);
		// Both header and footer are non-selectable, which keeps taps on them from reaching the
		// item click listener.
		mList.getRefreshableView().addHeaderView(headerView, null, false);

		// Footer
		View footerView = inflater.inflate(R.layout.list_footer_cell, null);
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
		
		// The loading footer shows only while more pages may come. The same expression is
		// reapplied after each response.
		mFooterLoading.setVisibility((mOnceRequest || mEndOfFile)?View.GONE:View.VISIBLE);
		mFooterBottom = (ViewGroup) footerView
				.findViewById(R.id.list_footer_bottom);
		// The bottom footer appears only when the menu is enabled.
		mFooterBottom.setVisibility((mEnableMenu) ? View.VISIBLE : View.GONE);

		// List pull to refresh
		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					
				}

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Only one load at a time. During a load, the refresh spinner is simply
					// dismissed. Setting need_to_refresh_top_data sends this refresh through a
					// current-user fetch first, and that fetch then reloads the list from start 0.
					if (!mLoading) {
						
						mTopActivity.sendSnapTabViewUserAction(SLConst.UAConst.TriggerOperation.REFRESH);
						
						mGroupFollowSnapEmpty.setVisibility(View.GONE);
						mGroupFollowBrandEmpty.setVisibility(View.GONE);
						mGroupEmpty.setVisibility(View.GONE);
						mSetting.setBoolean("need_to_refresh_top_data", true);
						mPullToRefresh = true;
						requestListData();
					} else {
						mList.onRefreshComplete();
					}
				}
			});
		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		// List scroll
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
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

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// An empty or missing adapter never triggers paging, so the first page comes only
				// from checkForRefresh or resetList.
				if (adapterIsEmpty()) {
					return;
				}
				// Fires when the last item is on screen. For example, with 43 items and items 30
				// to 42 visible, 30 + 13 = 43, so the next page is requested unless a load is
				// running, the end was reached, or paging is single-shot.
				if (totalItemCount > 0
						&& totalItemCount == firstVisibleItem + visibleItemCount) {
					if (!mOnceRequest && !mLoading && !mEndOfFile) {
						
						mTopActivity.sendSnapTabViewUserAction(SLConst.UAConst.TriggerOperation.SCROLL);
						
						requestListData();
					}
				}
			}
		});

		// List item click
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In non-list mode each snap appears three times in the adapter. The detail screen
				// gets the de-duplicated list, and the clicked row is mapped to its index there by
				// id. For example, three copies of snaps A, B, C map to unique indexes 0 to 2.
				ArrayList<SnapListModel.SnapData> fullList = getAdapter().getDatas();
				ArrayList<SnapListModel.SnapData> uniqueList = filterUniqueSnaps(fullList);	

				String targetSnapID = fullList.get(position).getId();
				int adjustedPosition = 0;
				
				for (int i = 0; i < uniqueList.size(); i++) {
					SnapListModel.SnapData s = uniqueList.get(i);
					if (s.getId().equals(targetSnapID))
						adjustedPosition = i;
				}
				
				// UA log
				EverforthSendLog.getInstance().sendView(getActivity(), 
						SendLogModelBuilder.getPageViewLogModel(
								SLConst.UAConst.Kind.PAGEVIEW,
								SLConst.UAConst.MediaContext.SNAP_DETAIL,
								SLConst.UAConst.TriggerOperation.SELECTION,
								SLConst.UAConst.Resouce.SNAP,
								uniqueList.get(adjustedPosition).getId()));
				
				
				
				// The unique list is shared through a static field rather than the Bundle, and
				// "extras_use_bridge_data_for_snap" tells the detail fragment to read it there.
				// The bundle also passes the URL, page size and end flag so the detail screen can
				// keep paging.
				ActivityBridgeData.snaps = uniqueList;

				Fragment fragment = new SnapDetailFragment();
				Bundle arguments = new Bundle();
				arguments.putInt("extras_position_of_start_of_having_data", mPositionOfStartOfHavingData);
				arguments.putInt("extras_current_position", adjustedPosition);
				arguments.putBoolean("extras_use_bridge_data_for_snap", true);
				arguments.putString(EXTRA_MODE, mModeString);
				arguments.putString("extras_get_url", mRequestURL.getGetUrl());
				arguments.putInt("extras_limit_request", mLimitRquest);
				arguments.putBoolean("extras_end_of_file", mEndOfFile);
				if (Mode.SEARCH == mMode) {
					arguments.putString(EXTRA_SEARCH,
							mSearchCriteria);
				}
				fragment.setArguments(arguments);
				((EFBaseActivity) getActivity()).showFragment(fragment);
			}
		});

		// List adapter
		Log.d(TAG, mSnapTabTitle + " setting adapter. displaymode = " + mDisplayMode);
		mList.setAdapter(getAdapter());

		setupListeners();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Adapters and listeners are detached before the views are released. The network callbacks
		// check mList for null, so a response arriving after this point updates only the adapter
		// data.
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
		Log.d(TAG, mSnapTabTitle + " onStart()");
		
		// When the menu is disabled, the tab menu is hidden while this fragment is started and
		// restored in onStop; the two calls must stay paired.
		if (!mEnableMenu
				&& getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, mSnapTabTitle + " onStop()");
		
		if (!mEnableMenu 
				&& getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, mSnapTabTitle + " onDestroy()");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, mSnapTabTitle + " onDetach()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, mSnapTabTitle + " onPause()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, mSnapTabTitle + " onResume()");
		
		// only refresh once a display mode has been set
		if (!mSetting.getString("display_mode").equals("")) {
			
			updateAppTopLink();
			
			if (displayModeHasChanged()) {
				checkForDisplayModeChange();
			} else 
				checkForRefresh();
		}
	}
	
	// Checks for a refresh - if we aren't reloading for 
	// a display mode 
	public void checkForRefresh() {
		 // In FOLLOW mode, a pending brand-follow change clears the flag and reloads the current
		 // user, whose handler then reloads the list. Otherwise, a pending reload empties the
		 // adapter and drops cached responses under the list URL before the visibility checks
		 // below.
		 if (mSetting.getBoolean("need_to_refresh_brand_follow")
				&& mMode == Mode.FOLLOW) {
			 
				mSetting.setBoolean("need_to_refresh_brand_follow", false);
				resetUserData();
			} else {
				if (isReload()) {
					getAdapter().clear();
					mLoading = false;
					mEndOfFile = false;
					mClient.clearStartWith(mRequestURL.getClearUrl());
				}
				
				// With no rows, or a refresh pending, only the loading view is shown.
				if (adapterIsEmpty() || mPullToRefresh) {
					mGroupLoading.setVisibility(View.VISIBLE);
					mGroupBody.setVisibility(View.GONE);
					mGroupEmpty.setVisibility(View.GONE);
					mGroupFollowSnapEmpty.setVisibility(View.GONE);
					mGroupFollowBrandEmpty.setVisibility(View.GONE);
				}

				// An empty adapter starts the first page. Existing rows from before the pause are
				// shown again without a request.
				if (adapterIsEmpty() && !mLoading) {
					requestListData();
				} else if (!mPullToRefresh && !adapterIsEmpty()) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					mGroupEmpty.setVisibility(View.GONE);
					mGroupFollowSnapEmpty.setVisibility(View.GONE);
					mGroupFollowBrandEmpty.setVisibility(View.GONE);
				}
				
			}

	}

	/**
	 * Each call marks a load in progress and clears the end flag, even before a response; the
	 * listeners reset both.
	 */
	private void requestListData() {
		mLoading = true;
		mEndOfFile = false;

		// A pending top-data refresh fetches the current user with its cache entry cleared.
		// mUserListener then repeats this call with mPullToRefresh set.
		if (mSetting.getBoolean("need_to_refresh_top_data")) {
			RequestUrlUtil requestURL = new RequestUrlUtil();
			requestURL.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
			mClient.clearEndpoint(requestURL.getClearUrl());
			mClient.requestGet(requestURL.getGetUrl(), UserModel.class, mUserListener);
		} else {
			if (mPullToRefresh)
				mClient.clearEndpoint(mRequestURL.getClearUrl());
			
			// The start comes from getCurrentStart, or 0 on refresh. For example, with 40 rows and
			// a page size of 40, the real request asks for start 40.
			int currentStart = getCurrentStart();
			mRequestURL.putParam("start", Integer.valueOf(mPullToRefresh ? 0 : currentStart));
			mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
			
			Log.d("Request." + mSnapTabTitle, "getting URL:");
			Log.d("Request." +mSnapTabTitle, mRequestURL.getGetUrl());
			
			mClient.requestGet(mRequestURL.getGetUrl(), SnapListModel.class, mSnapGridListener); // real request
			
			// The second request uses start (0 + 40) + 40 = 80 on refresh, or currentStart + 80
			// otherwise; with 40 rows that gives 120. Its result goes to mDummyListener, which
			// does not feed showList.
			mRequestURL.putParam("start", Integer.valueOf((mPullToRefresh ? 0 : currentStart + mLimitRquest) + mLimitRquest));
			mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
			mClient.requestGet(mRequestURL.getGetUrl(), SnapListModel.class, mDummyListener); // dummy request for the following page, its result is not used
		}

	}

	private void setupListeners() {

		// Current-user result: clears the top-data flag, opens InitActivity if setup has not
		// finished, records whether any brand is followed (which FOLLOW mode's empty view reads),
		// then reloads the list from start 0.
		mUserListener = new FailOverOnLoadListener<UserModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, UserModel model) {
				mSetting.setBoolean("need_to_refresh_top_data", false); // load complete
				if (!mSetting.getBoolean("init_finish")) {
					startActivity(new Intent(getActivity(), InitActivity.class));
				}
				if (model.getData().getBrand_follow() != null && model.getData().getBrand_follow().size() > 0) {
					mSetting.setBoolean("followed_brand", true);
				} else {
					mSetting.setBoolean("followed_brand", false);
				}
				mPullToRefresh = true;
				requestListData();
			}
			
			@Override
			public void onFailAccess(String url, String responseText, int responseCode, boolean isPostAccess) {
				super.onFailAccess(url, responseText, responseCode, isPostAccess);
				mEndOfFile = true;
				// On failure, no more pages are fetched, and showList(null) leaves the adapter as
				// it is but updates the views and requests the banner.
				showList(null);
			}
		};

		mSnapGridListener = new FailOverOnLoadListener<SnapListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String responseText, int responseCode, boolean isPostAccess) {
				// mEndOfFile is set, so a failed page ends paging until a pull-to-refresh or a
				// reload; scrolling to the bottom again does not resend it.
				super.onFailAccess(url, responseText, responseCode, isPostAccess);
				mEndOfFile = true;
				mLoading = false;
				getAdapter().notifyDataSetChanged();

				if (mList != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					
					// If not the end of file and not a one-time request, show the loading footer.
					mFooterLoading.setVisibility((mEndOfFile || mOnceRequest)?View.GONE:View.VISIBLE);
					
					// If the dataset is empty, show the empty view and remove the loading footer.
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
				// The refresh flag is cleared even when the view is gone, so a later page is not
				// treated as a refresh.
				mPullToRefresh = false;
			}

			@Override
			public void onLoad(String url, SnapListModel model) {
				Log.d(TAG, "onLoad()");
				Log.d("Request." + mSnapTabTitle, "received snap data: " + model.getData().size());

				// just go ahead and say we have refreshed...
				mLikeDataUpdateTimestamp = new Date();
				
				ArrayList<SnapListModel.SnapData> originalData = new ArrayList<SnapListModel.SnapData>(model.getData());
				
				// In list mode, rows are added as received. Any other mode adds each snap three
				// times, so 15 snaps give 45 rows, and showList compares that 45 with the page
				// size.
				if (mDisplayMode.equals("list")) {
					
					showList(originalData);
					
				} else {
					
					// every snap is added three times for the non-list display
					ArrayList<SnapListModel.SnapData> displayData = new ArrayList<SnapListModel.SnapData>();
					
					for (SnapListModel.SnapData s : originalData) {
						displayData.add(s);
						displayData.add(s);
						displayData.add(s);
					}
					
					showList(displayData);
					
				}
			}
		};
		
		mDummyListener = new FailOverOnLoadListener<SnapListModel>(getActivity(), mClient);
		
		mAppTopLinkListener = new FailOverOnLoadListener<FreeContentModel>(getActivity(), mClient) {
			
			@Override
			public void onFailAccess(String url, String responseText, int responseCode, boolean isPostAccess) {
				// fail silently
			}
			
			@Override
			public void onLoad(String url, FreeContentModel model) {
			
				// The banner's content field holds a JSON object. Its server update time is stored
				// in it as milliseconds under "updated_at", which updateAppTopLink and
				// updateAppTopLinkLastShown read. If parsing fails, the exception is thrown before
				// assignment, so any earlier banner data is kept.
				Date updated = ISO8601Parser.parse(model.getData().getUpdated_at());
				String unparsed = model.getData().getContent();
				
				try {
					mAppTopLinkData = new JSONObject(unparsed);
					mAppTopLinkData.put("updated_at", updated.getTime());
					updateAppTopLink();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
		};
	}

	/**
	 * A null list means the request failed: the adapter is left unchanged and only the views are
	 * updated. A non-null list is appended, after a clear when a refresh is in progress.
	 */
	private void showList(List<SnapListModel.SnapData> datas) {
		Log.d("Request." + mSnapTabTitle, "adapter count: " + getAdapter().getCount());
		Log.d("Request." + mSnapTabTitle, "showList: " + (datas == null ? "null" : datas.size()));
		
		if (datas != null) {
			if (mPullToRefresh) {
				mEndOfFile = false;
				getAdapter().clear();
			}

			boolean addition = false;
			for (SnapListModel.SnapData data : datas) {
				getAdapter().addData(data);
				addition = true;
			}
			// A page shorter than the limit ends paging; for example, 25 rows against 40 sets
			// mEndOfFile. An empty page, or any page in single-request mode, also ends it.
			if (addition && !mOnceRequest) {
				if (mLimitRquest > datas.size()) {
					mEndOfFile = true;
				}
			} else {
				mEndOfFile = true;
			}
		}
		
		mLoading = false;
		getAdapter().notifyDataSetChanged();

		if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			if (adapterIsEmpty()) {
				// The empty view depends on the mode. FOLLOW shows the brand prompt when no brand
				// is followed and the general view otherwise. LIKE has its own empty view, and
				// every other mode uses the general one.
				switch (mMode) {
				case FOLLOW:
					if (!mSetting.getBoolean("followed_brand")) {
						Log.d("Follow", mSnapTabTitle + " showing mGroupFollowBrandEmpty");
						mGroupFollowBrandEmpty.setVisibility(View.VISIBLE);
						break;
					} else {
						// show default empty view
						Log.d("Follow", mSnapTabTitle + " showing mGroupEmpty");
						mGroupEmpty.setVisibility(View.VISIBLE);
					}
					break;
				case LIKE:
					mGroupFollowSnapEmpty.setVisibility(View.VISIBLE);
					break;
				default:
					mGroupEmpty.setVisibility(View.VISIBLE);
					break;
				}
			} else {
				mGroupFollowSnapEmpty.setVisibility(View.GONE);
				mGroupFollowBrandEmpty.setVisibility(View.GONE);
				mGroupEmpty.setVisibility(View.GONE);
			}
			mFooterLoading.setVisibility((mEndOfFile||mOnceRequest)?View.GONE:View.VISIBLE);

			if (mPullToRefresh) {
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
		}
		mPullToRefresh = false;

		// Regardless of loading success, try to grab the top link data
		
		//this one does not get cached by the JsonCacheManager
		mClient.requestCachelessGet(AppCostomizedConfig.getURLAppTopLink(), FreeContentModel.class, mAppTopLinkListener); 
	}

	private boolean adapterIsEmpty() {
		// A null adapter (display mode neither "list" nor "timeline") counts as empty.
		return (getAdapter() == null || getAdapter().getCount() == 0);
	}

	private int getCurrentStart() {
		// The next page's start is the offset plus the number of data items the adapter holds.
		return mPositionOfStartOfHavingData + getAdapter().getDatasCount();
	}

	/**
	 * Each per-mode flag is consumed here: it is reset to false, so a set flag causes exactly one
	 * reload. The activity can also force a reload based on when data was last received. SEARCH
	 * and FREE rely only on that second check.
	 */
	private boolean isReload() {
		boolean reload = false;

		if (mMode == Mode.FOLLOW) {

			if (mSetting.getBoolean("need_to_refresh_styling_follow")) {
				mSetting.setBoolean("need_to_refresh_styling_follow", false);
				reload = true;
			}

		} else if (mMode == Mode.ALL) {

			if (mSetting.getBoolean("need_to_refresh_styling_all")) {
				mSetting.setBoolean("need_to_refresh_styling_all", false);
				reload = true;
			}

		} else if (mMode == Mode.LIKE) {

			if (mSetting.getBoolean("need_to_refresh_styling_like")) {
				mSetting.setBoolean("need_to_refresh_styling_like", false);
				reload = true;
			}
		}

		if (mTopActivity.needsSnapUpdate(mLikeDataUpdateTimestamp)) {
			reload = true;
		}
		
		return reload;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public EFCellAdapter<SnapListModel.SnapData> getAdapter() {
		// "list" uses the cell adapter and "timeline" the timeline adapter. Any other value
		// returns null, which most callers here dereference.
		if (mDisplayMode.equals("list")) {
			return mCellAdapter;
		} else if (mDisplayMode.equals("timeline")) {
			return mTimeLineAdapter;
		} else {
			return null;
		}
	}

	/**
	 * Keeps the first occurrence of each snap id, in order. For example, A, A, A, B, B, B becomes
	 * A, B. The contains check scans the id list, so the cost grows with the square of the length.
	 */
	private ArrayList<SnapListModel.SnapData> filterUniqueSnaps(
			ArrayList<SnapListModel.SnapData> unfiltered) {
		Log.d(TAG, "Beginning filter...");
		ArrayList<SnapListModel.SnapData> filtered = new ArrayList<SnapListModel.SnapData>();
		Log.d(TAG, "unfiltered size: " + unfiltered.size());
		
		ArrayList<String> uniqueIDs = new ArrayList<String>();
		
		for (SnapListModel.SnapData snapData : unfiltered) {
			if (!uniqueIDs.contains(snapData.getId())) {
					uniqueIDs.add(snapData.getId());
					filtered.add(snapData);
			}
		}
		
		Log.d(TAG, "filtered size: " + filtered.size());
		
		return filtered;

	}
	
	/**
	 * True when the activity's display mode or gender differs from the copies held here, or when
	 * the activity reports that snap data needs updating.
	 */
	public boolean displayModeHasChanged() {
		
		String activityDisplayMode = mTopActivity.getDisplayMode();
		String activityGender = mTopActivity.getGenderValue();
		
		return (!activityDisplayMode.equals(mDisplayMode) || 
				!activityGender.equals(mGender) ||
				mTopActivity.needsSnapUpdate(mLikeDataUpdateTimestamp));
		
	}

	public void checkForDisplayModeChange() {
				
		Log.d("Like", mSnapTabTitle + " checkForDisplayModeChange");
		
		String activityDisplayMode = mTopActivity.getDisplayMode();
		String activityGender = mTopActivity.getGenderValue();
		
		// if display mode has changed, changed gender has changed, or liked feed has refreshed (ie. clears the adapter data and gets new data)
		
		if (!activityDisplayMode.equals(mDisplayMode) || !activityGender.equals(mGender) || mTopActivity.needsSnapUpdate(mLikeDataUpdateTimestamp)) {	
			// The same test as displayModeHasChanged is repeated here, so the rebuild runs only
			// while it still holds.
			resetList();
		}
		
	}	
	
	//reset the list if user data changes
	public void resetUserData() { 
		
		// Both adapters are cleared so that whichever one getAdapter picks next starts empty. The
		// current-user request then restarts loading through mUserListener.
		mCellAdapter.clear();
		mTimeLineAdapter.clear();
		
		mList.setAdapter(getAdapter());
		
		
		mLoading = false;
		mEndOfFile = false;
		
		mGroupFollowBrandEmpty.setVisibility(View.GONE);
		mGroupLoading.setVisibility(View.VISIBLE);
		
		RequestUrlUtil requestURL = new RequestUrlUtil();
		requestURL.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
		mClient.clearEndpoint(requestURL.getClearUrl());
		mClient.requestGet(requestURL.getGetUrl(), UserModel.class, mUserListener);
		
	}
	
	// resets the list when display mode has changed
	public void resetList() {
		
		// A reset is skipped while a load is running, so its response is not mixed into fresh
		// data. The next onResume repeats the check.
		if (mLoading) {
			return;
		}
		
		String activityDisplayMode = mTopActivity.getDisplayMode();
		String activityGender = mTopActivity.getGenderValue();
		
		Log.d("Like", mSnapTabTitle + " needs update!");
		
		mCellAdapter.clear();
		mTimeLineAdapter.clear();
		
		// Adopts the activity's values, so displayModeHasChanged turns false unless the activity
		// still asks for an update.
		mDisplayMode = activityDisplayMode;
		mGender = activityGender;
		
		mList.setAdapter(getAdapter());
		
		
		mLoading = false;
		mEndOfFile = false;
		// Cached responses whose URL starts with the list URL are dropped, so the reload hits the
		// network.
		mClient.clearStartWith(mRequestURL.getClearUrl());
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
			mGroupFollowSnapEmpty.setVisibility(View.GONE);
			mGroupFollowBrandEmpty.setVisibility(View.GONE);
		}

		if (adapterIsEmpty() && !mLoading) {
			
			Log.d("Like", mSnapTabTitle + " adapter is empty. getting data");
			// The URL is rebuilt because the gender tag may have changed, then the first page is
			// requested.
			resetSnapListURL();			
			requestListData();
			
		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
			mGroupFollowSnapEmpty.setVisibility(View.GONE);
			mGroupFollowBrandEmpty.setVisibility(View.GONE);
		}
			
	}
	

	// builds placeholder image data for the given index
	public ImageData makeDummyImage(int pos) {
		ImageData data = new ImageData();
		
		String[] dummyImages = {
				
				"http://img2.photos.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
				"http://img2.photos.example/img/post/fa0a0540-237e-48ab-a05f-d7268bf6701a/c124a6480ab3ca72167f8902bc3a0bc0.jpg",
				"http://img2.photos.example/img/post/59a5b889-d87a-4fbc-8f13-12bd58a9996b/35e7877767a913a57c213569cfd8d81f.jpg",
				"http://img2.photos.example/img/post/59a5b889-d87a-4fbc-8f13-12bd58a9996b/35e7877767a913a57c213569cfd8d81f.jpg",
				"http://img2.photos.example/img/post/59a5b889-d87a-4fbc-8f13-12bd58a9996b/35e7877767a913a57c213569cfd8d81f.jpg",
				
		};
		
		data.setUrl(dummyImages[pos]);
		
		return data;

	}
	
	/**
	 * Every mode uses the snaps endpoint with production execution mode and the same "with"
	 * expansion list. FOLLOW adds brandfollow, LIKE adds like, and ALL, FOLLOW and LIKE add the
	 * gender tag. SEARCH and FREE append the raw query string from the arguments. FREE adds the
	 * gender tag only when that string has no "tags=" parameter.
	 */
	private void resetSnapListURL() {
		
		mRequestURL = new RequestUrlUtil();
		
		switch (mMode) {			
			case FOLLOW: {
				mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("brandfollow", "true");
				mRequestURL.putParam("tags", mTopActivity.getGenderTag());
				mRequestURL.putParam("with", "content,like,count~like~total,count~pageview~total,follow,using_to");
				break;
			}
			case LIKE: {
				mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("like", "true");
				mRequestURL.putParam("tags", mTopActivity.getGenderTag());
				mRequestURL.putParam("with", "content,like,count~like~total,count~pageview~total,follow,using_to");
				break;
			}
			case ALL: {
				mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("tags", mTopActivity.getGenderTag());
				
				mRequestURL.putParam("with", "content,like,count~like~total,count~pageview~total,follow,using_to");
				break;
			}
			case SEARCH: {
				mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam(mSearchCriteria);
				mRequestURL.putParam("with", "content,like,count~like~total,count~pageview~total,follow,using_to");
				break;
			}
			case FREE: {
				mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam(mSearchCriteria);
				
				
				if (!mSearchCriteria.contains("tags=")) {
					
					mRequestURL.putParam("tags", mTopActivity.getGenderTag());
				}
				
				mRequestURL.putParam("with", "content,like,count~like~total,count~pageview~total,follow,using_to");
				
				break;
			}

			default:;
		}
	}
	
	/**
	 * Returns the value for key, or an empty string when the key is missing or cannot be read as a
	 * string. Callers test for the empty string to spot absent fields.
	 */
	private static String getStringFromJSON(JSONObject obj, String key) {
		
		if (obj.has(key)) {
			
			try {
				return obj.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
    /**
     * Each scheme first records the banner as shown, which hides it, and then navigates. Fields a
     * scheme needs are checked afterwards, so a banner missing its field is still dismissed. The
     * three search schemes open a new SnapGridFragment in SEARCH mode with a query string built
     * here.
     */
    private void performAppTopLinkJump() {
		
			
			String scheme = getStringFromJSON(mAppTopLinkData, "scheme");
			String brands = getStringFromJSON(mAppTopLinkData, "brands");
			// Spaces in tagp are encoded as %20 before it is placed in the tagp expression below.
			String tagp = getStringFromJSON(mAppTopLinkData, "tagp").replace(" ", "%20");
			getStringFromJSON(mAppTopLinkData, "tags");
			String keywords = getStringFromJSON(mAppTopLinkData, "keywords");
			String title = getStringFromJSON(mAppTopLinkData, "title");
			

			// Schemes:
			/*

			* ac-staffsnap://brand/list
			* ac-staffsnap://snap/list?tab=dailyranking
			* ac-staffsnap://snap/list?tab=weeklyranking
			* ac-staffsnap://snap/list?tab=monthlyranking
			* ac-staffsnap://find/scene
			* ac-staffsnap://find/itemcolor
			* ac-staffsnap://find/style
			* ac-staffsnap://find/brands
			* ac-staffsnap://find/trendword
			
			*/
			
			if (scheme.equals("ac-staffsnap://brand/list")) {
				
				updateAppTopLinkLastShown();
				
				Intent intent = new Intent(getActivity(), SubActivity.class);
				intent.putExtra("extras_fragment_name", BrandListFragment.class.getSimpleName());
				startActivity(intent);	
			}
			
			if (scheme.equals("ac-staffsnap://snap/list?tab=dailyranking")) {
				
				updateAppTopLinkLastShown();
				
				mTopActivity.switchToSnapTab("Daily Ranking");
			}
			
			if (scheme.equals("ac-staffsnap://snap/list?tab=weeklyranking")) {
				
				updateAppTopLinkLastShown();
				
				mTopActivity.switchToSnapTab("Weekly Ranking");
			}
			
			if (scheme.equals("ac-staffsnap://snap/list?tab=monthlyranking")) {
				
				updateAppTopLinkLastShown();
				
				mTopActivity.switchToSnapTab("Monthly Ranking");
			}
			if (scheme.equals("ac-staffsnap://find/brands")) {
				
				updateAppTopLinkLastShown();
				
				if (brands.equals("")) {
					Log.e(TAG, "App Top Link - attempted to search by brands, but no brands found!", null);
					return;
				}	
				
				RequestUrlUtil urlUtil = new RequestUrlUtil(AppConfig.getURLSnapsForGET());
				
				urlUtil.putParam("brands", brands);
				urlUtil.putParam("tags", mTopActivity.getGenderTag());
				
				// Stripping the endpoint and "?" leaves only the query string, which the new
				// fragment's resetSnapListURL appends to the same endpoint again.
				String allParams = urlUtil.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");
				
				
				SnapGridFragment fragment = new SnapGridFragment();
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_TITLE, title);
				bundle.putString(EXTRA_MODE, MODE_SEARCH);
				bundle.putString(EXTRA_SEARCH, allParams);
				bundle.putBoolean(EXTRA_SHOW_MENU, true);
				fragment.setArguments(bundle);
				mTopActivity.showFragment(fragment);
			}

			if (scheme.equals("ac-staffsnap://find/itemcolor") || scheme.equals("ac-staffsnap://find/scene") || scheme.equals("ac-staffsnap://find/style")) {
				
				updateAppTopLinkLastShown();
				
				if (tagp.equals("")) {
					Log.e(TAG, "App Top Link - attempted to search by tags, but no tagp found!", null);
					return;
				}
				
				RequestUrlUtil urlUtil = new RequestUrlUtil(AppConfig.getURLSnapsForGET());
				
				// Combines the banner's tag expression with the user's gender expression. For
				// example, tagp "red" gives "(and%20red%20" + gender tagp + ")".
				urlUtil.putParam("tagp", "(and%20" + tagp + "%20" + mTopActivity.getGenderTagp() + ")");
				
				String allParams = urlUtil.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");
				
			
				
				SnapGridFragment fragment = new SnapGridFragment();
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_TITLE, title);
				bundle.putString(EXTRA_MODE, MODE_SEARCH);
				bundle.putString(EXTRA_SEARCH, allParams);
				bundle.putBoolean(EXTRA_SHOW_MENU, true);
				fragment.setArguments(bundle);
				mTopActivity.showFragment(fragment);
			}

			if (scheme.equals("ac-staffsnap://find/trendword")) {
				
				updateAppTopLinkLastShown();
				
				
				if (keywords.equals("")) {
					Log.e(TAG, "App Top Link - attempted to search by trendword, but no keywords found!", null);
					return;
				}	
				
				RequestUrlUtil urlUtil = new RequestUrlUtil(AppConfig.getURLSnapsForGET());
				
				urlUtil.putParam("tags", mTopActivity.getGenderTag());
				urlUtil.putParam("keywords", keywords);
				
				String allParams = urlUtil.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");
				
				
				SnapGridFragment fragment = new SnapGridFragment();
				Bundle bundle = new Bundle();
				bundle.putString(EXTRA_TITLE, title);
				bundle.putString(EXTRA_MODE, MODE_SEARCH);
				bundle.putString(EXTRA_SEARCH, allParams);
				bundle.putBoolean(EXTRA_SHOW_MENU, true);
				fragment.setArguments(bundle);
				mTopActivity.showFragment(fragment);
			}
    }
    
    /**
     * Saves the banner's update time as the last one shown, so updateAppTopLink now sees equal
     * times and hides it. Any exception is swallowed, including the NullPointerException thrown
     * when no banner data has loaded yet.
     */
    private void updateAppTopLinkLastShown() {
    	try {
    		long newUpdatedAt = mAppTopLinkData.getLong("updated_at");
    		mSetting.setLong("last_show_app_top_link", newUpdatedAt);
    		updateAppTopLink();
    		
    	} catch (Exception e) {}
    }
    
    public void updateAppTopLink() {
    	if (mAppTopLinkData != null) {
    		try {
    			
    			long updatedMS = mAppTopLinkData.getLong("updated_at");
        		Date updated = new Date(updatedMS);
				
				long lastUpdatedMS = mSetting.getLong("last_show_app_top_link");
				Date lastUpdated = new Date(lastUpdatedMS);
				
				// The banner shows only when its update time is later than the last one dismissed.
				// For example, updated_at 2000 against a stored 1000 shows it, and after dismissal
				// both are 2000, so it hides. Search screens never show it.
				boolean shouldShow = lastUpdated.before(updated);
			
				
				if (shouldShow && (mMode != Mode.SEARCH)) {
					
					mAppTopLinkText.setText(getStringFromJSON(mAppTopLinkData, "message"));
					mAppTopLinkButton.setText(getStringFromJSON(mAppTopLinkData, "btnTitle"));
					
					// A zero-length, full-opacity animation with fill-after replaces any fade-out
					// left on the group, so the banner reappears fully visible.
					AlphaAnimation alpha = new AlphaAnimation(1.0f , 1.0f ) ;//FROM & TO alpha

					alpha.setDuration(0); 
					alpha.setFillAfter(true);

					mGroupAppTopLink.startAnimation(alpha);				        
					mGroupAppTopLink.setVisibility(View.VISIBLE);	
					
				} else {
					
					// A visible banner fades out and is set to GONE only when the animation ends.
					// An already hidden one is simply kept GONE.
					if (mGroupAppTopLink.getVisibility() == View.VISIBLE) {
						Animation fadeAnimation = AnimationUtils.loadAnimation(mTopActivity, R.anim.fadeout_long);
						
						fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mGroupAppTopLink.setVisibility(View.GONE);		
								
							}
						});
						
						mGroupAppTopLink.startAnimation(fadeAnimation);										
					} else {
						mGroupAppTopLink.setVisibility(View.GONE);
					}
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Unreadable banner data hides the banner rather than showing stale text.
				mGroupAppTopLink.setVisibility(View.GONE);
			}
    	} else {
    		mGroupAppTopLink.setVisibility(View.GONE);
    	}
    }
}
