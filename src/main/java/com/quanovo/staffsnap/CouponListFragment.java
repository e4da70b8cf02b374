/*
 * Shows a pull-to-refresh, page-by-page list of coupons, sorted by limit date, and opens a detail
 * screen when a row is tapped. A load first re-fetches the current user when the
 * "need_to_refresh_top_data" setting is on, then requests a page from the coupon endpoint. Results
 * come back through the two listeners built in setupListeners, and showList then updates the
 * adapter, the new-item marks and the visibility of the loading, body, empty and footer views. The
 * flags mLoading, mEndOfFile and mPullToRefresh are shared by the scroll, refresh, resume and load
 * callbacks, so that only one request runs at a time.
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
import android.widget.ImageView;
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
import com.quanovo.staffsnap.model.CouponAdapter;
import com.quanovo.staffsnap.model.CouponListModel;
import com.quanovo.staffsnap.model.CouponModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.UserLoginManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class CouponListFragment extends EFBaseFragment {


    private static final String TAG = "CouponListFragment";
    /**
     * Orders coupons by the millisecond value of getCouponlimitInDate, earliest first; two coupons
     * with the same time compare as 0, so Arrays.sort keeps their incoming order.
     */
    public class DataComparator implements Comparator{
        public DataComparator(){
        }
        @Override
        public int compare(Object o1, Object o2) {
            long t1 = ((CouponModel.CouponData)o1).getCouponlimitInDate().getTime();
            long t2 = ((CouponModel.CouponData)o2).getCouponlimitInDate().getTime();

            int ans = 0;

            if(t1 > t2){
                ans = 1;
            }else if(t1 < t2){
                ans = -1;
            }
            return ans;
        }

    }

    /* 以降、インスタンス変数宣言 */
    private boolean mEnableTitle;
    /**
     * When false, onStart hides the activity's tab menu and onStop shows it again; when true, the
     * list footer's bottom view is shown.
     */
    private boolean mEnableMenu;
    private boolean mEnableRefreash;
    /**
     * Set by a pull-down gesture and cleared at the end of showList; while set, the next request
     * asks for start 0 and the loaded page replaces the adapter's contents instead of being added
     * to them.
     */
    private boolean mPullToRefresh;

    /* 以下、　共通コンポーネント */
    /** 新着通知管理 */
    private NewStatusManager mNewMan;
    /** アプリ設定管理 */
    private AppSettingManager mSetting;
    /** キャッシュMAN */
    private JsonCacheManager mClient;
    private HttpImageCacheManager mHICM;
    private RequestUrlUtil mRequestURL;
    /** API消費枠管理 */
    private RequestPoolManager mRPM;
    /** ログインユーザ管理 */
    private UserLoginManager mULM;

    /* 以下、　View関連 */
    /** リストView */
    private PullToRefreshListView mList;
    /** リスト最上位ビュー*/
    private ViewGroup mGroupEmpty;
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    /** リストフッダ — ローディング */
    private ViewGroup mFooterLoading;
    /** リストフッダ — 正常ネタ切れ */
    private ViewGroup mFooterBottom;

    /* 以下、　Adapter関連 */
    private CouponAdapter mAdapter;
    /**
     * Lets the adapter ask mNewMan whether a coupon id still counts as new; mNewMan is assigned in
     * onCreate, before any row can be bound.
     */
    private final CouponAdapter.NewStatusHandler mNewStatusHandler = new CouponAdapter.NewStatusHandler() {

        @Override
        public boolean isNew(String contentId) {
            return mNewMan.isNew(contentId);
        }
    };

    /* 以下、　フラグ類 */

    /** 読み込み中フラグ */
    private boolean mLoading;

    /** ネタ切れフラグ */
    private boolean mEndOfFile;

    /** 一度きり読み込みフラグ */
    private boolean mOnceRequest;

    /** リスト開始要素位置 */
    private int mPositionOfStartOfHavingData;

    /* 以下、　定数類 */

    /** limit値 */
    private int mLimitRquest;

    /**
     * Receives coupon pages; built in setupListeners, which onCreateView calls, so requestListData
     * must not run before the view exists.
     */
    private FailOverOnLoadListener<CouponListModel> mCouponListAtFirstListener;

    /**
     * Receives the current user that is fetched before coupons when a top-data refresh is pending.
     */
    private FailOverOnLoadListener<UserModel> mUserListener;

    /* 以降、インスタンス生成時処理 */
    public CouponListFragment() {
        mEnableTitle = true;
        mEnableMenu = true;
        mEnableRefreash = true;
    }

    /* 以降、ライフサイクル系処理 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start offset for paging is this value plus the adapter's count, see getCurrentStart.
        mPositionOfStartOfHavingData = 0;

        // コンポーネントのインスタンス化
        mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
        mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
        mSetting = new AppSettingManager(getActivity().getApplicationContext());
        mULM = UserLoginManager.getInstance(getActivity().getApplicationContext());
        mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);
        // The last argument is 14 days in milliseconds: 24 × 60 × 60 × 1000 × 14 = 1,209,600,000.
        mNewMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 24L * 60L * 60L * 1000L * 14L);
        // アダプター
        mAdapter = new CouponAdapter(getActivity(), R.layout.list_row_coupon2, mHICM, mNewStatusHandler, mRPM);

        mOnceRequest = false;
        mRequestURL= new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLCouponsForGET());
        // start, limit and followshop are added per request in requestListData; this parameter
        // stays on every coupon request.
        mRequestURL.putParam("_execution_mode", "production");

        // Page size. A page shorter than this marks the end of the data in showList.
        mLimitRquest = 40;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_coupon_list, container, false);
        v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
        ImageView infoImage = (ImageView) v.findViewById(R.id.header_image_info);
        infoImage.setVisibility(View.VISIBLE);
        infoImage.setImageResource(R.drawable.head_coupon);
        mGroupLoading = (ViewGroup) v.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);
        mGroupBody = (ViewGroup) v.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);

        mGroupEmpty = (ViewGroup) v.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        v.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(v);
            }
        });

        // リストビューの設定
        mList = (PullToRefreshListView) v.findViewById(R.id.fragment_coupon_list_list);
        mList.setFadingEdgeLength(0);
        mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mList.setShowIndicator(false);
        mList.getRefreshableView().setScrollingCacheEnabled(false);

        // リストビューフッタ
        View footerV = inflater.inflate(R.layout.list_footer, null);
        // Added as non-selectable with no data, so a tap on the footer does not reach the item
        // click handler as a coupon.
        mList.getRefreshableView().addFooterView(footerV, null, false);
        mFooterLoading = (ViewGroup) footerV.findViewById(R.id.list_footer_loading);
        // Both flags are false on a first creation, so the loading footer starts visible; after
        // the view is recreated it keeps the earlier end-of-data state.
        mFooterLoading.setVisibility((mOnceRequest || mEndOfFile) ? View.GONE : View.VISIBLE);
        mFooterBottom = (ViewGroup) footerV.findViewById(R.id.list_footer_bottom);
        mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

        if (mEnableRefreash) {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Only one request may run at a time; a pull during a load just closes the
                    // refresh indicator so it doesn't keep spinning.
                    if(!mLoading) {
                        // Makes the refresh fetch the current user first, which resets
                        // followed_shop before the coupon list is requested again.
                        mSetting.setBoolean("need_to_refresh_top_data", true);
                        mGroupEmpty.setVisibility(View.GONE);
                        mPullToRefresh = true;
                        requestListData();
                    }else{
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

                // Loads the next page once the last row is visible, for example firstVisibleItem
                // 30 + visibleItemCount 11 equal to totalItemCount 41; an empty adapter is skipped
                // because onResume starts the first load.
                if (!adapterIsEmpty() && totalItemCount > 0 && (totalItemCount == firstVisibleItem + visibleItemCount)
                        && !mOnceRequest) {

                    if (!mLoading && !mEndOfFile) {
                        requestListData();
                    }
                }
            }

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
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the inner ListView, so getItemAtPosition takes any
                // header rows into account.
                CouponModel.CouponData data = (CouponModel.CouponData)mList.getRefreshableView().getItemAtPosition(position);
                Fragment f = new CouponDetailFragment();
                Bundle args = new Bundle();
                args.putString("extras_coupon_id", data.getId());
                // The detail screen gets the coupon id through its arguments and the whole coupon
                // object through this static field.
                ActivityBridgeData.couponData = data;
                f.setArguments(args);
                ((EFBaseActivity) getActivity()).showFragment(f);

            }
        });

        mList.setAdapter(mAdapter);

        // リスナー設定
        setupListeners();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter and listeners and drops the view fields; showList checks mList for
        // null, so a response that arrives after this only updates data, not views.
        mList.getRefreshableView().setAdapter(null);
        mList.setAdapter(null);
        mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2)null);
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
        // Only a fragment that hides the menu needs to restore it in onStop.
        if(!mEnableMenu) {
            if (getActivity() != null) {
                ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!mEnableMenu) {
            if (getActivity() != null) {
                ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // isReload also turns the "need_to_refresh_coupon" setting off, so a reload happens once
        // for each time it is set.
        if (isReload()) {
            mAdapter.clear();

            mLoading = false;
            mEndOfFile = false;
            // Removes the cached responses whose URL starts with the coupon endpoint, so the next
            // request goes to the network instead of returning the old page.
            mClient.clearStartWith(mRequestURL.getClearUrl());
        }
        if (adapterIsEmpty()|| mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
        }
        // An empty adapter with no load in progress starts the first page; otherwise, if data is
        // already present and no pull is running, the list is shown as it was.
        if (adapterIsEmpty()&&  !mLoading) {
            requestListData();
        } else if (!mPullToRefresh && !adapterIsEmpty()) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            mGroupEmpty.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /* 以降、各種ロジック系処理 */

    private void requestListData() {
        // Set before the request starts, so scroll and pull events that arrive in the meantime
        // don't send a second one.
        mLoading = true;
        mEndOfFile = false;

        // Two-step path: the user is fetched, and its onLoad turns this setting off and calls back
        // here, which then takes the coupon branch.
        if(mSetting.getBoolean("need_to_refresh_top_data")){
            // ユーザ情報を再取得してからクーポン一覧を読み込む
            RequestUrlUtil requestURL = new RequestUrlUtil();
            requestURL.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
            mClient.clearEndpoint(requestURL.getClearUrl());
            mClient.requestGet(requestURL.getGetUrl(), UserModel.class, mUserListener);
        }else {
            if(mPullToRefresh){
                mClient.clearEndpoint(mRequestURL.getClearUrl());
            }
            // Paging offset: with 40 rows already loaded the request asks for start 40, limit 40;
            // a pull-to-refresh always asks for start 0.
            mRequestURL.putParam("start", Integer.valueOf(!mPullToRefresh ? getCurrentStart() : 0));
            mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
            if(mSetting.getBoolean("followed_shop")){
                mRequestURL.putParam("followshop", "true");
            }else{
                mRequestURL.putParam("followshop", "false");
            }
            mClient.requestGet(mRequestURL.getGetUrl(), CouponListModel.class, mCouponListAtFirstListener);
        }
    }



    private void setupListeners() {
        mUserListener = new FailOverOnLoadListener<UserModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                mEndOfFile = true;
                showList(null);
            }

            @Override
            public void onLoad(String url, UserModel model) {
                // Turned off before requestListData is called again below; otherwise that call
                // would take the user branch again.
                mSetting.setBoolean("need_to_refresh_top_data", false);

                if(!mSetting.getBoolean("init_finish")){
                    startActivity(new Intent(getActivity(), InitActivity.class));
                }
                // followed_shop becomes true only when the pool has no "shop_follow" entry and the
                // user has at least one followed shop; any other case sets it to false.
                if(!mRPM.contains("shop_follow")&&model.getData().getShop_follow()!=null&&model.getData().getShop_follow().size()>0){
                    mSetting.setBoolean("followed_shop", true);
                }else{
                    mSetting.setBoolean("followed_shop", false);
                }
                requestListData();
            }
        };

        mCouponListAtFirstListener = new FailOverOnLoadListener<CouponListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                Log.d(TAG, "onFailAccess");
                mEndOfFile = true;
                // Passing null skips the data block of showList but still clears mLoading and
                // hides the loading view.
                showList(null);
            }

            @Override
            public void onLoad(String url, CouponListModel model) {
                Log.d(TAG,  "onLoad()");
                showList(model.getData());
            }
        };
    }



    private void showList(List<CouponModel.CouponData> datas) {
        if (datas != null) {

                // A refreshed page replaces the current rows instead of being added to them.
                if(mPullToRefresh){
                    mEndOfFile = false;
                    mAdapter.clear();
                }

                // With nothing to show and any of the "coupon_consume", "brand_follow" or
                // "shop_follow" entries pending in the request pool, a read-only warning dialog is
                // shown, but only while the fragment is active.
                if (adapterIsEmpty()) {
                    boolean condition = (mRPM.contains("coupon_consume")
                            || mRPM.contains("brand_follow")
                            || mRPM.contains("shop_follow"));
                    if(condition && isActive()){
                        CustomDialog dialog = new CustomDialog();
                        dialog.setResouce(R.layout.dialog_custom_ok);
                        dialog.setMessage(getString(R.string.warning_readonly));
                        dialog.show(getFragmentManager(), getTag());
                    }
                }
            // Sorts the page by limit date and writes the result back into the same list, so the
            // adapter, the end check and the new-status marks all see the sorted order.
            if(datas != null && datas.size()>0) {
                Object objs[] = datas.toArray();
                Arrays.sort(objs,new DataComparator());
                datas.clear();
                for(Object obj : objs){
                    datas.add((CouponModel.CouponData)obj);
                }
            }

            boolean isAdded = false;
            for (CouponModel.CouponData data : datas) {
                mAdapter.add(data);
                isAdded = true;
            }

            // An empty page or a one-time request ends paging; otherwise a short page does, e.g.
            // 25 rows against a limit of 40, while exactly 40 leaves more to load.
            if (!isAdded || mOnceRequest) {
                mEndOfFile = true;

            } else {
                if (mLimitRquest > datas.size()) {
                    mEndOfFile = true;
                }
            }

            // Only this page's coupons are registered with mNewMan, and the tab badge then shows
            // whether any new ones are still counted.
            ArrayList<NewIconShowable> pList = new ArrayList<NewIconShowable>();
            for (CouponModel.CouponData p : datas) {
                pList.add(p);
            }

            // 新着
            mNewMan.registAll(pList);

            if(getActivity()!= null) {
                ((EFBaseActivity) getActivity()).setTabMenuNew("pref_new_coupon_manager", mNewMan.count() > 0);
            }
        }
        // Runs for success and failure alike, so a new load can start after either.
        mLoading = false;
        mAdapter.notifyDataSetChanged();



        // Views are gone after onDestroyView; only the data was updated above.
        if (mList != null) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);


            if(adapterIsEmpty()) {
                mGroupEmpty.setVisibility(View.VISIBLE);
            }else{
                mGroupEmpty.setVisibility(View.GONE);
            }

            // The loading footer stays visible only while more pages can be requested.
            mFooterLoading.setVisibility((mEndOfFile || mOnceRequest) ? View.GONE : View.VISIBLE);
            if(mPullToRefresh){
                mPullToRefresh = false;
                mList.onRefreshComplete();
            }
        }
        // Cleared here as well, for the case where the view was already destroyed.
        mPullToRefresh = false;

    }

    /**
     * Number of rows already loaded, plus the starting offset, gives the start value of the next
     * page.
     */
    private int getCurrentStart() {
        return mPositionOfStartOfHavingData + mAdapter.getCount();
    }


    /**
     * A null adapter counts as empty, so this can be called before onCreate has built it.
     */
    private boolean adapterIsEmpty() {
        return (mAdapter == null) || (mAdapter.getCount() == 0);
    }

    /**
     * True only when neither "brand_follow" nor "shop_follow" is pending in the request pool and
     * the coupon refresh setting is on; the setting is turned off as soon as it is used.
     */
    private boolean isReload(){
        boolean ans = false;
        if(!mRPM.contains("brand_follow")&&
                !mRPM.contains("shop_follow")&&
        mSetting.getBoolean("need_to_refresh_coupon")) {
            ans = true;
            mSetting.setBoolean("need_to_refresh_coupon", false);
        }
        return ans;
    }

}
