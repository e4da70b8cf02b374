/*
 * Shows a paged, pull-to-refresh list of snaps loaded through a caching JSON client, in one of
 * four modes chosen by the fragment arguments. onCreate reads the arguments and picks the mode,
 * onCreateView builds the query URL for that mode and wires the views and listeners, and onResume
 * decides whether to reset, request data or just show what the adapter already holds.
 * requestListData sends the requests, first fetching the current user when a setting flag asks for
 * it, and that user callback calls requestListData again. Responses go to showList, which appends
 * to the adapter, decides end of list and switches between the loading, body and empty views. The
 * flags mLoading, mEndOfFile, mPullToRefresh and mOnceRequest are shared by the scroll, refresh
 * and load callbacks and decide when another request may start.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.SnapCellAdapter;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class StylingGridFragment extends EFBaseFragment {

    private final static String TAG = "StylingGridFragment";

    /**
     * Argument keys read in onCreate; EXTRA_MODE is also passed on to the detail fragment when a
     * row is clicked.
     */
    public final static String EXTRA_SHOW_TITLE = "extra_show_title";
    public final static String EXTRA_SHOW_MENU = "extra_show_menu";
    public final static String EXTRA_SEARCH = "extra_search";
    public final static String EXTRA_SEARCH_TAG = "extra_search_tag";
    public final static String EXTRA_MODE = "extra_mode";

    /**
     * Values expected under EXTRA_MODE; a missing bundle or any other value leaves mMode at its
     * default of ALL.
     */
    public final static String MODE_FOLLOW = "mode_follow";
    public final static String MODE_ALL = "mode_all";
    public final static String MODE_LIKE = "mode_like";
    public final static String MODE_SEARCH = "mode_search";

    /**
     * Decides which query parameters onCreateView adds, which empty view showList shows, and which
     * refresh flag isReload checks.
     */
    public static enum Mode {
        FOLLOW,
        ALL,
        LIKE,
        SEARCH
    }

    private Mode mMode = Mode.ALL;

    /**
     * Raw mode argument, possibly null, kept only so it can be forwarded unchanged to the detail
     * fragment.
     */
    private String mModeString;

    // UI
    private ImageButton mFollowShop;
    private PullToRefreshListView mList;
    private SnapCellAdapter mAdapter;

    private ViewGroup mGroupTitle;
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    private ViewGroup mGroupEmpty;
    private ViewGroup mGroupFollowSnapEmpty;
    private ViewGroup mGroupFollowShopEmpty;
    /**
     * Footer spinner, visible only while more pages are expected (neither mEndOfFile nor
     * mOnceRequest set).
     */
    private ViewGroup mFooterLoading;
    private ViewGroup mFooterBottom;

    // CONTROL
    private JsonCacheManager mClient;
    private HttpImageCacheManager mHICM;
    /**
     * Handles the current-user response that requestListData asks for when
     * "need_to_refresh_top_data" is set.
     */
    private FailOverOnLoadListener<UserModel> mUserListener;
    private FailOverOnLoadListener<SnapListModel> mSnapGridListener;
    /**
     * Plain base listener with no overrides, so the extra page it receives is never added to the
     * adapter.
     */
    private FailOverOnLoadListener<SnapListModel> mDummyListener;
    /**
     * Created in onCreateView; its start and limit parameters are overwritten on every request, so
     * it always holds the values of the last request sent.
     */
    private RequestUrlUtil mRequestURL;
    private AppSettingManager mSetting;

    // VARIABLE
    private int mLimitRquest;
    /**
     * True from the moment requestListData runs until showList or a failure callback clears it;
     * the scroll, pull and resume paths all check it before requesting.
     */
    private boolean mLoading;
    /**
     * Set when a page comes back shorter than mLimitRquest, empty, or fails; it stops scroll
     * paging and hides the footer spinner.
     */
    private boolean mEndOfFile;
    /**
     * When true, scroll paging is blocked, the footer spinner stays hidden and showList treats the
     * first page as the end of the list.
     */
    private boolean mOnceRequest;

    /**
     * True while a pull-down refresh is in flight; it makes requests start at 0, makes showList
     * clear the adapter before adding, and is reset after every response.
     */
    private boolean mPullToRefresh;

    /**
     * Resource ids for the two image slots in each row; the two arrays are paired by index and
     * handed to the adapter.
     */
    private int[] mCellImageResId = new int[] {
        R.id.grid_cell_simple_photo_image1,
        R.id.grid_cell_simple_photo_image2
    };
    private int[] mCellImageLayerResId = new int[] {
        R.id.grid_cell_simple_photo_image_layer1,
        R.id.grid_cell_simple_photo_image_layer2
    };

    private boolean mEnableTitle = true;
    private boolean mEnableMenu = true;
    private boolean mEnableRefreash = true;

    /**
     * In SEARCH mode this whole string is added to the query as one putParam argument and
     * forwarded to the detail fragment.
     */
    public String mSearchCriteria;

    /**
     * Server-side index of the first item in the adapter; getCurrentStart adds the loaded count to
     * it to get the next page offset.
     */
    private int mPositionOfStartOfHavingData;

    /**
     * Clients and the adapter are created here rather than in onCreateView, so loaded rows survive
     * when the view is torn down and rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHICM = new HttpImageCacheManager(getActivity());
        mClient = JsonCacheManagerBuilder.build(getActivity());
        mSetting = new AppSettingManager(getActivity());

        mAdapter = new SnapCellAdapter(getActivity(), R.layout.list_row_cell_styling,
                mCellImageResId, mCellImageLayerResId, mHICM);

        // With no arguments the title and menu are shown and the mode stays ALL.
        Bundle args = getArguments();
        if (args != null) {
            mEnableTitle = args.getBoolean(EXTRA_SHOW_TITLE, true);
            mEnableMenu = args.getBoolean(EXTRA_SHOW_MENU, true);
            mModeString = args.getString(EXTRA_MODE);
            if (MODE_FOLLOW.equals(mModeString)) {
                mMode = Mode.FOLLOW;
            } else if (MODE_ALL.equals(mModeString)) {
                mMode = Mode.ALL;
            } else if (MODE_LIKE.equals(mModeString)) {
                mMode = Mode.LIKE;
                mPullToRefresh = false;
            } else if (MODE_SEARCH.equals(mModeString)) {
                mMode = Mode.SEARCH;
                // Null if the search argument is absent.
                mSearchCriteria = args.getString(EXTRA_SEARCH);
            }
        }
    }

    /**
     * Runs again on every view recreation, so the URL, view references and listeners are all
     * rebuilt here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A fresh instance, so no start or limit values carry over from an earlier view.
        mRequestURL = new RequestUrlUtil();

        // SET REQUEST URL
        switch (mMode) {
            case FOLLOW:
                mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
                mRequestURL.putParam("_execution_mode", "production");
                mRequestURL.putParam("shopfollow", "true");

                // When the "init_types" setting exists the list is filtered by it; for a value
                // "a,b" the tagp parameter becomes "(or,a,b)".
                if(mSetting.getString("init_types") != null){
            	    mRequestURL.putParam("tagp","(or,"+mSetting.getString("init_types")+")");
            	}
                mRequestURL.putParam("with", "content,like");
                break;
            case ALL:
                mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
                mRequestURL.putParam("_execution_mode", "production");
                if(mSetting.getString("init_types") != null){
                	mRequestURL.putParam("tagp","(or,"+mSetting.getString("init_types")+")");
                }
                mRequestURL.putParam("with", "content,like");
                break;
            case LIKE:
                mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
                mRequestURL.putParam("_execution_mode", "production");
                // LIKE mode asks only for liked snaps and ignores the "init_types" filter.
                mRequestURL.putParam("like", "true");
                mRequestURL.putParam("with", "content,like");
                break;
            case SEARCH:
                mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
                mRequestURL.putParam("_execution_mode", "production");
                mRequestURL.putParam(mSearchCriteria);
                mRequestURL.putParam("with", "content,like");
                break;
        }

        // Page size; also the end-of-list test in showList and the step used for the extra page
        // offset in requestListData.
        mLimitRquest = 40;

        View view = inflater.inflate(R.layout.fragment_styling_grid, container,
                false);

        view.findViewById(R.id.header_button_menu)
                .setVisibility(View.VISIBLE);

        ImageView headerImageLogo = (ImageView) view.findViewById(R.id.header_image_info);
        headerImageLogo.setVisibility(View.VISIBLE);
        headerImageLogo.setImageResource(R.drawable.head_snap);

        // Loading
        mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);

        // Body
        mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);

        // Empty
        mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        mGroupFollowSnapEmpty = (ViewGroup) view.findViewById(R.id.group_styling_empty);
        mGroupFollowSnapEmpty.setVisibility(View.GONE);

        mGroupFollowShopEmpty = (ViewGroup) view.findViewById(R.id.group_shop_empty);
        mGroupFollowShopEmpty.setVisibility(View.GONE);

        mFollowShop = (ImageButton) view.findViewById(R.id.fragment_top_button_addfollowedshop);
        if (mFollowShop != null) {
            mFollowShop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Fragment fragment = new ShopMenuFragment();
                    Bundle b = new Bundle();
                    b.putBoolean("extras_follow", true);
                    fragment.setArguments(b);
                    ((EFBaseActivity) getActivity()).showFragment(fragment);
                }
            });
        }

        // Title
        mGroupTitle = (ViewGroup) view.findViewById(R.id.group_title);

        // The title bar is collapsed by setting its height to 0, not by changing its visibility.
        if (!mEnableTitle) {
            ViewGroup.LayoutParams mLayoutParams;
            mLayoutParams = mGroupTitle.getLayoutParams();
            mLayoutParams.height = 0;
            mGroupTitle.setLayoutParams(mLayoutParams);
        } else {
            if (Mode.SEARCH == mMode) {
                String title = getActivity().getResources().getString(R.string.title_styling_result);
                TextView titleView = (TextView)view.findViewById(R.id.header_text_title);
                titleView.setText(title);
            }
        }

        // Header
        view.findViewById(R.id.header_button_menu).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((EFBaseActivity) getActivity()).sideMenuOpen(v);
                    }
                }
                );

        // With the menu enabled the back button is hidden; otherwise back pops the fragment stack,
        // and onStart and onStop hide and restore the tab menu.
        if (mEnableMenu) {
            view.findViewById(R.id.header_button_back).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.header_button_back).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            fm.popBackStack();
                        }
                    }
                    );
        }

        mList = (PullToRefreshListView) view.findViewById(R.id.fragment_item_list_grid);

        mList.setShowIndicator(false);
        // this value represents the length of fading edge
        mList.setFadingEdgeLength(0);
        mList.getRefreshableView().setScrollingCacheEnabled(false);

        View header = inflater.inflate(R.layout.list_header_cell, null);
        // Header and footer are added as non-selectable, so clicks on them start no selection.
        mList.getRefreshableView().addHeaderView(header, null, false);

        View footerView = inflater.inflate(R.layout.list_footer_cell, null);
        mList.getRefreshableView().addFooterView(footerView, null, false);

        // Loading Footer
        mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
        // If the list is already known to be finished, for example after a view rebuild, the
        // spinner stays hidden.
        mFooterLoading.setVisibility((mOnceRequest || mEndOfFile) ? View.GONE : View.VISIBLE);

        mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
        mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);
        if (mEnableRefreash) {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Do Nothing
                }

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A request is already running and pull refresh was not flagged, so no
                    // callback would end the indicator; it is ended at once instead.
                    if (!mLoading) {
                        mGroupFollowSnapEmpty.setVisibility(View.GONE);
                        mGroupFollowShopEmpty.setVisibility(View.GONE);
                        mGroupEmpty.setVisibility(View.GONE);
                        // Forces requestListData to fetch the current user first; the user
                        // callback clears the flag and then loads the list with mPullToRefresh
                        // still set.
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
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Pages only when the last row is visible. For example, with 42 items counting
                // header and footer, first visible 35 and 7 visible gives 35 + 7 = 42, so the next
                // page is requested unless a load is running or the list has ended.
                if (!adapterIsEmpty() && totalItemCount > 0
                        && totalItemCount == (firstVisibleItem + visibleItemCount)
                        && !mOnceRequest && !mLoading && !mEndOfFile) {
                    requestListData();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        if (mEnableMenu) {
                        }
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        if (mEnableMenu) {
                        }
                        break;
                    }
                }
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {

                // The full item list goes to the detail fragment through the static
                // ActivityBridgeData field, and the bundle carries the offset, the clicked
                // position and the paging state.
                ActivityBridgeData.snaps = mAdapter.getDatas();

                Fragment fragment = new SnapDetailFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("extras_position_of_start_of_having_data", mPositionOfStartOfHavingData);
                bundle.putInt("extras_current_position", position);
                bundle.putBoolean("extras_use_bridge_data_for_snap", true);

                bundle.putString(EXTRA_MODE, mModeString);
                // The URL holds the start and limit that requestListData put last, which is the
                // extra page's offset, not the main page's.
                bundle.putString("extras_get_url", mRequestURL.getGetUrl());
                bundle.putInt("extras_limit_request", mLimitRquest);
                bundle.putBoolean("extras_end_of_file", mEndOfFile);
                if (Mode.SEARCH == mMode) {
                    bundle.putString("extra_search", mSearchCriteria);
                }

                fragment.setArguments(bundle);

                ((EFBaseActivity) getActivity()).showFragment(fragment);
            }
        });

        mList.setAdapter(mAdapter);

        // Must run after mClient exists; the listeners capture this fragment's fields and are
        // rebuilt with every view.
        setupListeners();

        return view;
    }

    /**
     * Adapter and listeners are detached and view fields set to null; later callbacks check mList
     * for null and then update only the adapter and flags.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        // Screens opened without the side menu hide the tab menu while visible, and onStop shows
        // it again.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event unhandled by this fragment.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        // isReload reads and clears this mode's refresh flag; on a reload the rows and paging
        // state are reset and cached responses whose URL starts with the clear URL are dropped.
        if (isReload()) {
            mAdapter.clear();
            mLoading = false;
            mEndOfFile = false;
            mClient.clearStartWith(mRequestURL.getClearUrl());
        }
        // Loading view is shown whenever there is nothing to display yet or a pull refresh is
        // still running.
        if (adapterIsEmpty() || mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
            mGroupFollowSnapEmpty.setVisibility(View.GONE);
            mGroupFollowShopEmpty.setVisibility(View.GONE);
        }

        // Requests only when empty and idle; when rows exist and no refresh is running, the body
        // is shown straight from the adapter.
        if (adapterIsEmpty() && !mLoading) {
            requestListData();
        } else if (!mPullToRefresh && !adapterIsEmpty()) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            mGroupEmpty.setVisibility(View.GONE);
            mGroupFollowSnapEmpty.setVisibility(View.GONE);
            mGroupFollowShopEmpty.setVisibility(View.GONE);
        }
    }

    private void requestListData() {
        // must be here : shield duplicate request
        mLoading = true;
        // Cleared so that the coming response alone decides whether the list has ended.
        mEndOfFile = false;

        // Two-step path: the current user is fetched first, and its onLoad clears the flag and
        // calls this method again, which then takes the list branch.
        if (mSetting.getBoolean("need_to_refresh_top_data")) {
            RequestUrlUtil requestUrl = new RequestUrlUtil();
            requestUrl.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
            // Clearing the endpoint first makes the user request bypass the cache.
            mClient.clearEndpoint(requestUrl.getClearUrl());
            mClient.requestGet(requestUrl.getGetUrl(), UserModel.class, mUserListener);
        } else {
            if (mPullToRefresh) {
                // On pull refresh the cached list responses are dropped so page 0 comes fresh from
                // the network.
                mClient.clearEndpoint(mRequestURL.getClearUrl());
            }

            // Example with page size 40: an empty adapter asks for start 0 and the extra request
            // for (40 + 0) + 40 = 80; with 40 rows loaded they are 40 and 120; on pull refresh
            // they are 0 and 40.
            int currentStart = getCurrentStart();
            mRequestURL.putParam("start", Integer.valueOf(mPullToRefresh ? 0 : currentStart));
            mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
            mClient.requestGet(mRequestURL.getGetUrl(), SnapListModel.class, mSnapGridListener);

            // Dummy load of a following page
            mRequestURL.putParam("start", Integer.valueOf((mPullToRefresh ? 0 : (mLimitRquest + currentStart)) + mLimitRquest));
            mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
            mClient.requestGet(mRequestURL.getGetUrl(), SnapListModel.class, mDummyListener);
        }
    }

    /**
     * Builds the three callbacks used by requestListData; must run after mClient is created
     * because each listener is given the client.
     */
    private void setupListeners() {
        mUserListener = new FailOverOnLoadListener<UserModel>(getActivity(), mClient) {

            @Override
            public void onLoad(String url, UserModel model) {
                mSetting.setBoolean("need_to_refresh_top_data", false);

                // Until "init_finish" is set the init screen is launched, while the list request
                // below still goes out.
                if (!mSetting.getBoolean("init_finish")) {
                    startActivity(new Intent(getActivity(), InitActivity.class));
                }

                // Records whether the user follows any shop, which showList reads to pick the
                // FOLLOW empty view.
                if (model.getData().getShop_follow() != null && model.getData().getShop_follow().size() > 0) {
                    mSetting.setBoolean("followed_shop", true);
                } else {
                    mSetting.setBoolean("followed_shop", false);
                }

                requestListData();
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode,
                    boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);

                // A failed user fetch ends paging; showList with null leaves the adapter untouched
                // and only resets loading and views.
                mEndOfFile = true;
                showList(null);
            }
        };

        mSnapGridListener = new FailOverOnLoadListener<SnapListModel>(getActivity(), mClient) {

            @Override
            public void onLoad(String url, SnapListModel model) {
                Log.d(TAG, "onLoad()");

                showList(model.getData());
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode,
                    boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);

                // A failed page also ends paging, so scrolling does not retry; an empty adapter
                // then shows the generic empty view in every mode.
                mEndOfFile = true;
                mLoading = false;
                mAdapter.notifyDataSetChanged();
                if (null != mList) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);

                    mFooterLoading.setVisibility((mEndOfFile || mOnceRequest) ? View.GONE : View.VISIBLE);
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
                // Reset even when the view is gone, so the next request is not treated as a
                // refresh.
                mPullToRefresh = false;
            }
        };

        mDummyListener = new FailOverOnLoadListener<SnapListModel>(getActivity(), mClient);
    }

    /**
     * Null data skips all adapter changes and keeps the current mEndOfFile; only the loading state
     * and the views are updated.
     */
    private void showList(List<SnapListModel.SnapData> data) {
        if (null != data) {
            // Rows are cleared only once the refresh response has arrived, so the old rows stay
            // visible during the refresh.
            if (mPullToRefresh) {
                mEndOfFile = false;
                mAdapter.clear();
            }

            boolean hasData = false;
            for (SnapListModel.SnapData d : data) {
                mAdapter.addData(d);
                hasData = true;
            }
            // End-of-list rule with page size 40: 25 items sets mEndOfFile, 40 items leaves it
            // clear, 0 items or mOnceRequest sets it.
            if (hasData && !mOnceRequest) {
                if (mLimitRquest > data.size()) {
                    mEndOfFile = true;
                }
            } else {
                mEndOfFile = true;
            }
        }

        mLoading = false;
        mAdapter.notifyDataSetChanged();
        if (null != mList) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);

            // FOLLOW shows the follow-a-shop prompt when no shop is followed and the generic empty
            // view otherwise; LIKE has its own empty view, and all other modes use the generic
            // one.
            if (adapterIsEmpty()) {
                switch (mMode) {
                    case FOLLOW:
                        if (!mSetting.getBoolean("followed_shop")) {
                            mGroupFollowShopEmpty.setVisibility(View.VISIBLE);
                        } else {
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
                mGroupEmpty.setVisibility(View.GONE);
            }
            mFooterLoading.setVisibility((mEndOfFile || mOnceRequest) ? View.GONE : View.VISIBLE);

            if (mPullToRefresh) {
                mPullToRefresh = false;
                mList.onRefreshComplete();
            }
        }
        mPullToRefresh = false;
    }

    /**
     * A missing adapter counts as empty.
     */
    private boolean adapterIsEmpty() {
        return mAdapter == null ? true : mAdapter.getCount() == 0;
    }

    private int getCurrentStart() {
        // Next page offset: with offset 0 and 40 loaded rows this returns 40.
        return mPositionOfStartOfHavingData + mAdapter.getDatasCount();
    }

    /**
     * Read-and-clear of a per-mode setting flag, so each request to refresh causes one reload;
     * SEARCH has no flag and never reloads here.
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

        return reload;
    }
}
