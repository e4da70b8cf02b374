/*
 * Shows a paged list of shops that hold stock of one product, in one of two modes chosen from the
 * fragment arguments: shops the user follows, or shops near the device location. onCreate fixes
 * the mode, the page size and the base request URL. The view callbacks and onResume call
 * requestListData, which adds the start offset and, in location mode, the coordinates, then sends
 * the request through the JSON cache client. The listener built in setupListeners adds the results
 * to the adapter and switches between the loading, body, empty and GPS panels. Flags such as
 * mLoading, mEndOfFile and mPullToRefresh are shared by these callbacks and decide when another
 * page may be requested.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.libv2.location.LocationUpdater;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ShopAdapter;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 在庫リスト画面
 */
public class StockShopListFragment extends EFBaseFragment {

    private static final String TAG = "StockShopListFragment";

    /**
     * Values accepted under EXTRAS_MODE; any other value leaves mMode unset and adds no
     * mode-specific request parameters.
     */
    public static final String EXTRAS_MODE_STOCK_FOLLOW = "extras_mode_stock_follow";
    public static final String EXTRAS_MODE_STOCK_GPS = "extras_mode_stock_gps";

    public static final String EXTRAS_MODE = "extras_mode";
    public static final String EXTRAS_PRODUCT_ID = "extras_product_id";
    public static final String EXTRAS_BRAND_ID = "extras_brand_id";

    public static final String EXTRAS_LON = "extras_lon";
    public static final String EXTRAS_LAT = "extras_lat";

    /**
     * Chosen once in onCreate; requestListData and the load listener branch on it to pick the
     * paging and coordinate parameters and to decide whether distances are kept.
     */
    private enum Mode {
        STOCK_FOLLOW,
        STOCK_GPS
    }

    /**
     * Sentinel stored in mLat and mLon while no fix is known; it lies outside every valid latitude
     * and longitude, so comparing mLat with it tells requestListData whether a location must be
     * fetched first.
     */
    public static final double NOT_FOUND_LOCATION = 99999;

    private String mProductId;
    private String mBrandId;

    private double mLon;
    private double mLat;

    private AppSettingManager mSetting;
    private JsonCacheManager mClient;

    private RequestUrlUtil mRequestURL;

    /**
     * Page size sent as the limit parameter: 20 by default, 50 in location mode. A page shorter
     * than this marks the end of the list.
     */
    private int mLimitRquest;

    private HttpImageCacheManager mHICM;

    private ViewGroup mGroupBody;
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupEmpty;
    private ViewGroup mGroupGPS;
    private ViewGroup mGroupInfo;

    private TextView mInfoMain;

    private ViewGroup mFooterLoading;
    private ViewGroup mFooterBottom;

    /**
     * Set once a response returns no rows, returns fewer rows than requested, or fails; while it
     * is set, scrolling to the bottom asks for no further page.
     */
    private boolean mEndOfFile;

    //結果リスト
    private PullToRefreshListView mList;
    //リストに適用する
    private ShopAdapter mAdapter;
    //表示状態
    private boolean mEnableTitle = true;
    private boolean mEnableMenu = true;
    private boolean mEnableRefreash = true;

    /**
     * True from the moment a request is sent until its response or failure arrives; it keeps
     * scroll paging, pull-to-refresh and onResume from sending a second request at the same time.
     */
    private boolean mLoading;

    /**
     * Marks the running request as a pull-to-refresh, so it starts at offset 0 and onLoad replaces
     * the rows instead of appending them; both listener paths clear it.
     */
    private boolean mPullToRefresh;

    private Mode mMode;

    /**
     * Set when the user taps the GPS button to open the system location settings, so the next
     * onResume treats the return from that screen as a retry.
     */
    private boolean mSettingGPS;

    /**
     * Skips the GPS-off panel on the next onResume; it is set after opening a shop detail or after
     * a settings retry, and cleared once a resume passes the check.
     */
    private boolean mNoCheckGPS;

    private LocationUpdater mLocationUpdater;

    private FailOverOnLoadListener<ShopListModel> mShopListListener;

    /**
     * Stock timestamp of the first row of the first loaded page, shown in the info text.
     * Pull-to-refresh clears it so the next page sets it again, and it is kept across view
     * recreation so onCreateView can restore the text.
     */
    private Date mDate;

    /**
     * Keeps the redirect to the shop list from firing on consecutive empty follow results.
     */
    private boolean mNoCheckFollow;

    /**
     * True in location mode: only one page is fetched per load, so scroll paging is off and the
     * footer spinner stays hidden.
     */
    private boolean mOnceRequest;


    /**
     * When true, the next location lookup is skipped once, as if no fix had been found, and the
     * flag then resets itself.
     */
    private boolean gpsErrorDBUG = false;

    /**
     * Base added to the adapter row count to form the next start offset.
     */
    private int mPositionOfStartOfHavingData;


    // ---ライフサイクル-------------------------------------------- ライフサイクル start...

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClient = JsonCacheManagerBuilder.build(getActivity());

        mHICM = new HttpImageCacheManager(getActivity());

        mSetting = new AppSettingManager(getActivity());

        // The title bar, tab menu and pull-to-refresh all start disabled; only location mode turns
        // pull-to-refresh back on below.
        mEnableTitle = false;
        mEnableMenu = false;
        mEnableRefreash = false;

        mLimitRquest = 20;

        //ふたつのリクエスト方法
        Bundle args = getArguments();
        if (args != null) {
            mProductId = args.getString(EXTRAS_PRODUCT_ID);
            mBrandId = args.getString(EXTRAS_BRAND_ID);
            mRequestURL = new RequestUrlUtil();
            String mode = args.getString(EXTRAS_MODE);

            // Follow mode asks for followed shops with stock and follow data for the product; the
            // start and limit are added on each request.
            if (EXTRAS_MODE_STOCK_FOLLOW.equals(mode)) {
                mMode = Mode.STOCK_FOLLOW;
                mRequestURL.setUrl(AppConfig.getURLShopsBrandForGET());
                mRequestURL.putParam("_execution_mode", "production");
                mRequestURL.putParam("follow", "true");
                mRequestURL.putParam("with", "productstock,follow");
                mRequestURL.putParam("product_id", mProductId);

            } else if (EXTRAS_MODE_STOCK_GPS.equals(mode)) {
                mMode = Mode.STOCK_GPS;

                // Location mode fetches coordinates lazily: both start at the sentinel, so the
                // first requestListData asks the LocationUpdater for a fix.
                mLocationUpdater = new LocationUpdater(getActivity());

                //座標の初期化は手動でやる、で、現在地取ってできませんでした場合に変な値入れておく
                mLon = NOT_FOUND_LOCATION;
                mLat = NOT_FOUND_LOCATION;

                mRequestURL.setUrl(AppConfig.getURLShopsLocationForGET());
                mRequestURL.putParam("_execution_mode", "production");
                mRequestURL.putParam("with", "productstock");
                mRequestURL.putParam("product_id", mProductId);
                mRequestURL.putParam("brands", mBrandId);

                // Location mode allows pull-to-refresh, which resets the coordinates to force a
                // new fix, and it loads a single page of up to 50 shops instead of paging on
                // scroll.
                mEnableRefreash = true;

                mOnceRequest = true;

                mLimitRquest = 50;
            }
        }

        // The adapter is created here rather than in onCreateView, so its rows survive the view
        // being destroyed and recreated, for example on return from a detail screen.
        mAdapter = new ShopAdapter(getActivity(), R.layout.list_row_shop, mHICM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_stock_shop_list, container, false);

        // The view starts with only the loading panel visible; the load listener and onResume
        // later switch to the body, empty or GPS panel.
        mGroupLoading = (ViewGroup)v.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);

        mGroupBody = (ViewGroup)v.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);

        mGroupEmpty = (ViewGroup)v.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        mGroupGPS = (ViewGroup)v.findViewById(R.id.group_gps_setting);
        mGroupGPS.setVisibility(View.GONE);

        mGroupInfo = (ViewGroup)v.findViewById(R.id.group_stock_info);
        mGroupInfo.setVisibility(View.GONE);

        mInfoMain = (TextView)v.findViewById(R.id.stock_info_main_text);

        //タイトルその他
        if (!mEnableTitle) {
            v.findViewById(R.id.group_title).setVisibility(View.GONE);
        }
        // mEnableMenu is false after onCreate, so the back button gets a listener that pops this
        // fragment off the back stack.
        if (mEnableMenu) {
            v.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
        } else {
            v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        //リスト
        mList = (PullToRefreshListView)v.findViewById(R.id.fragment_stock_list);
        mList.setShowIndicator(false);

        mList.setFadingEdgeLength(0);
        //最後の内容を上書きするフッタ用のView
        View footerView = inflater.inflate(R.layout.list_footer, null);
        // The footer is not selectable; it holds the paging spinner and a bottom spacer.
        mList.getRefreshableView().addFooterView(footerView, null, false);
        mFooterLoading = (ViewGroup)footerView.findViewById(R.id.list_footer_loading);
        //ロード中表示
        mFooterLoading.setVisibility(mOnceRequest||mEndOfFile ? View.GONE : View.VISIBLE);

        mFooterBottom = (ViewGroup)footerView.findViewById(R.id.list_footer_bottom);
        mFooterBottom.setVisibility(View.VISIBLE);

        //フッタの位置をフッタ情報の位置に合わせる
        int footerHeight = mGroupInfo.getLayoutParams().height;
        LinearLayout.LayoutParams paramFooter = (LinearLayout.LayoutParams)mFooterBottom.getLayoutParams();
        paramFooter.height = footerHeight;
        mFooterBottom.setLayoutParams(paramFooter);

        //更新
        if (mEnableRefreash) {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                    // A pull that arrives while a request is running is ended at once instead of
                    // starting a second request.
                    if (!mLoading) {
                        if (Mode.STOCK_GPS == mMode) {
                            //強制再取得
                            mLon = NOT_FOUND_LOCATION;
                            mLat = NOT_FOUND_LOCATION;
                        }
                        mPullToRefresh = true;
                        requestListData();
                    } else {
                        mList.onRefreshComplete();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                }
            });
        } else {
            mList.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        //リスト監視
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //最後までスクロールしたか
                if (!adapterIsEmpty()) {
                    // Fires when the last item is visible, that is, when the total equals the
                    // first visible position plus the visible count. For example, 21 items with
                    // first 12 and 9 visible give 12 + 9 = 21, so the next page is requested.
                    if (totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                        // No paging happens in location mode; elsewhere it also requires that no
                        // request is running and the end has not been reached.
                        if (!mOnceRequest) {
                            //データ読み込み中で無いか？
                            if (!mLoading) {
                                //最終ページでは無いか？
                                if (!mEndOfFile) {
                                    requestListData();
                                }
                            }
                        }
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

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }

        });

        //クリック
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Opening a shop detail sets mNoCheckGPS, so coming back skips the GPS-off panel
                // once.
                mNoCheckGPS = true;
                // The row is read through the inner ListView, so the position is resolved against
                // that list's own items.
                ShopListModel.ShopData s = (ShopListModel.ShopData)((ListView) mList.getRefreshableView()).getItemAtPosition(position);
                Fragment fragment = new ShopDetailFragment();
                Bundle args = new Bundle();
                args.putString("extras_shop_id", s.getId());
                fragment.setArguments(args);
                ((EFBaseActivity)getActivity()).showFragment(fragment);
            }
        });


        mList.setAdapter(mAdapter);

        //イベント
        setupListeners();

        // A stored flag, when set, forces a full reload: the adapter is emptied and the flag
        // cleared, so onResume finds an empty list and requests the first page again.
        if (mSetting.getBoolean("need_to_refresh_stock_follow")) {
            mAdapter.clear();
            mLoading = false;
            mEndOfFile = false;
            mSetting.setBoolean("need_to_refresh_stock_follow", false);
            mDate = null;
        }

        // Restores the stock time text after the view is recreated, using the date kept from an
        // earlier load.
        if (mDate != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.format_datetime_kanji));
            String info = getString(R.string.stock_comment_1, simpleDateFormat.format(mDate));
            mInfoMain.setText(info);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter and listeners and drops the view references; the request callbacks
        // check mList for null, so a late response does not touch a destroyed view.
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
        // With the menu disabled, the activity's tab menu is hidden while this screen is started
        // and shown again in onStop.
        super.onStart();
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
        //位置情報使うかどうか
        if (mLocationUpdater != null) {
            mGroupGPS.setVisibility(View.GONE);
            // On return from the system location settings with GPS now available, the list is
            // emptied and reloaded after a 5000 ms delay; the mList check skips the request if the
            // view was destroyed in the meantime.
            if (mSettingGPS) {
                mSettingGPS = false;
                mNoCheckGPS = true;

                mLocationUpdater.onResume();
                if (mLocationUpdater.checkGPSService()) {
                    //gps使える状態ならば
                    //読み込み初期化
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();

                    mLoading = false;
                    mEndOfFile = false;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mList != null) {
                                requestListData();
                            }
                        }
                    }, 5000);
                    // Returns early so the generic loading logic below does not send a request
                    // before the delayed one.
                    return;
                }
            }
            // With GPS off and no skip flag set, the panel with a button to the system settings is
            // shown and no request is sent.
            if (!mNoCheckGPS && !mLocationUpdater.checkGPSService()) {
                mGroupGPS.setVisibility(View.VISIBLE);
                mGroupGPS.findViewById(R.id.fragment_shop_btn_gps).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button is disabled and hidden after one tap; the return from the
                        // settings screen is handled through mSettingGPS.
                        view.setEnabled(false);
                        mSettingGPS = true;
                        //GPSの設定画面を呼び出すIntent
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivity(callGPSSettingIntent);
                        mGroupEmpty.setVisibility(View.GONE);
                        //一旦消す
                        view.setVisibility(View.GONE);
                    }
                });

                return;
            }
            // The skip flag covers a single resume only.
            mNoCheckGPS = false;
            mLocationUpdater.onResume();
        }

        // An empty list or a running pull-to-refresh shows the loading panel.
        if (adapterIsEmpty() || mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
        }

        // The first page is requested only if nothing is loaded and no request is running;
        // otherwise the existing rows are shown again without a request.
        if (adapterIsEmpty() && !mLoading) {
            requestListData();
        } else if (!mPullToRefresh && !adapterIsEmpty()) {
            //初期状態でなければ
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            mGroupInfo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // Pauses location updates while the fragment is paused; onResume resumes them once the GPS
        // check passes.
        if (mLocationUpdater != null) {
            mLocationUpdater.onPause();
        }
    }

    //--------------------------------------------------
    //リクエスト
    //--------------------------------------------------
    private void requestListData() {
        // Clearing mEndOfFile here lets the listener decide again, from this response, whether
        // more pages remain.
        mLoading = true;
        mEndOfFile = false;

        //なるべく別のリクエストと条件揃えて
        switch (mMode) {
            case STOCK_FOLLOW:
                // A pull-to-refresh restarts at offset 0; otherwise paging continues after the
                // rows already loaded.
                mRequestURL.putParam("start", mPullToRefresh ? 0 : getCurrentStart());
                mRequestURL.putParam("limit", mLimitRquest);
                break;

            case STOCK_GPS:
                //ちょっと工夫する
                if (mLat == NOT_FOUND_LOCATION) {
                    Location l = null;
                    if (mLocationUpdater != null) {
                        // The debug flag makes one lookup behave as failed, leaving l null.
                        if (gpsErrorDBUG) {
                            gpsErrorDBUG = false;
                        } else {
                            l = mLocationUpdater.getLocation();
                        }
                    }

                    // Without a fix the user sees a toast and the coordinates stay at the
                    // sentinel.
                    if (l == null) {
                        Log.d(TAG, "l is null");
                        Toast.makeText(getActivity(), getString(R.string.error_gps), Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "l is not null");
                        mLat = l.getLatitude();
                        mLon = l.getLongitude();
                    }
                }
                // With a fix, the request asks for shops within a radius of 5000 around the device
                // position.
                if (mLat != NOT_FOUND_LOCATION) {
                    mRequestURL.putParam("latitude", mLat);
                    mRequestURL.putParam("longitude", mLon);
                    mRequestURL.putParam("radious", 5000);
                    mRequestURL.putParam("start", mPullToRefresh ? 0 : getCurrentStart());
                    mRequestURL.putParam("limit", mLimitRquest);

                } else {
                    //もういいや、GPSがなりたたない端末は広いエリアにて
                    mRequestURL.putParam("latitude", 51);
                    mRequestURL.putParam("longitude", 156);
                    mRequestURL.putParam("radious", 10000*1000);
                    mRequestURL.putParam("start", mPullToRefresh ? 0 : getCurrentStart());
                    mRequestURL.putParam("limit", mLimitRquest);
                }
                break;
        }

        // The response or failure arrives in mShopListListener, which onCreateView sets up through
        // setupListeners before any request path can run.
        mClient.requestGet(mRequestURL.getGetUrl(), ShopListModel.class, mShopListListener);
    }

    //----------------------------------------------- リクエストリスナー start...
    private void setupListeners() {
        mShopListListener = new FailOverOnLoadListener<ShopListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                // mEndOfFile is set, so a failed page ends paging until a pull-to-refresh or a
                // reload; the next scroll to the bottom does not retry it.
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                mEndOfFile = true;
                // Clearing the loading flag lets a pull-to-refresh or reload start again; the view
                // updates below run only while the view exists.
                mLoading = false;
                mAdapter.notifyDataSetChanged();
                if (mList != null) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    //フッタのローディング見えていたら消す
                    mFooterLoading.setVisibility(mEndOfFile||mOnceRequest ? View.GONE : View.VISIBLE);

                    //最初のリクエストでエラー状態
                    if (adapterIsEmpty()) {
                        // With no rows at all, the empty panel replaces the list and the spinner
                        // is hidden; rows from earlier pages otherwise stay visible.
                        mGroupEmpty.setVisibility(View.VISIBLE);
                        mFooterLoading.setVisibility(View.GONE);
                    } else {
                        mGroupEmpty.setVisibility(View.GONE);
                    }
                    //抜けた時にUI戻す
                    if (mPullToRefresh) {
                        mPullToRefresh = false;
                        mList.onRefreshComplete();
                    }
                }
                // Cleared again outside the view check, so a failure after onDestroyView does not
                // leave the next request marked as a refresh.
                mPullToRefresh = false;
            }

            @Override
            public void onLoad(String url, ShopListModel model) {
                Log.d(TAG, "onLoad()");
                // A refresh replaces the list: the old rows and the stock date are dropped before
                // the new page is added.
                if (mPullToRefresh) {
                    //一旦アダプタークリア
                    mEndOfFile = false;
                    mAdapter.clear();
                    mDate = null;
                }

                boolean addData = false;
                for(ShopListModel.ShopData s: model.getData()) {
                    // Distances are kept only in location mode with a real fix, and set to null
                    // otherwise.
                    if (Mode.STOCK_GPS != mMode || mLat == NOT_FOUND_LOCATION) {
                        //距離は消す
                        s.setDistance(null);
                    }

                    //blog画像も消す
                    s.getBrands().get(0).setImages(null);

                    mAdapter.add(s);
                    addData = true;
                }
                mLoading = false;
                // The list ends when this page is empty or shorter than the limit. For example,
                // with a limit of 20, a page of 13 shops sets mEndOfFile, while a page of exactly
                // 20 leaves paging on.
                if (!addData) {
                    mEndOfFile = true;
                } else if (mLimitRquest > model.getData().size()) {
                    //要求分取得出来なかった場合
                    mEndOfFile = true;
                }
                //更新通知
                mAdapter.notifyDataSetChanged();
                if (mList != null) {
                    //フッタのローディング
                    mFooterLoading.setVisibility(mEndOfFile||mOnceRequest ? View.GONE : View.VISIBLE);
                    //抜けた時にUI戻す
                    if (mPullToRefresh) {
                        mPullToRefresh = false;
                        mList.onRefreshComplete();
                    }

                    if (adapterIsEmpty()) {
                        // The first empty follow result clears cached responses starting with the
                        // request's clear URL, so a later visit fetches fresh data, and opens the
                        // shop list with the follow flags; mNoCheckFollow keeps this from
                        // repeating on the next empty result.
                        if (!mNoCheckFollow && Mode.STOCK_FOLLOW == mMode) {
                            //follow画面１ショップも登録していなかった場合はshoplistへ
                            mNoCheckFollow = true;
                            mClient.clearStartWith(mRequestURL.getClearUrl());
                            Fragment fragment = new ShopListFragment();
                            Bundle args = new Bundle();
                            args.putString("extras_mode", "extras_mode_gps");
                            args.putBoolean("extras_follow", true);
                            args.putBoolean("extras_first_follow", true);
                            fragment.setArguments(args);
                            ((EFBaseActivity) getActivity()).showFragment(fragment);
                        } else {
                            //データなし
                            mNoCheckFollow = false;
                            // Clearing the flag here means the next empty follow result redirects
                            // again.
                            mGroupLoading.setVisibility(View.GONE);
                            mGroupEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mGroupLoading.setVisibility(View.GONE);
                        mGroupBody.setVisibility(View.VISIBLE);
                        mGroupInfo.setVisibility(View.VISIBLE);
                        mGroupEmpty.setVisibility(View.GONE);

                        // Only the first page after the first load or a refresh sets the date,
                        // taken from the first product of the first shop on that page.
                        if (mDate == null) {
                            mDate = model.getData().get(0).getProducts().get(0).getStock_timestampInDate();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.format_datetime_kanji));
                            String info = getString(R.string.stock_comment_1, simpleDateFormat.format(mDate));
                            mInfoMain.setText(info);
                        }
                    }
                }
                // Cleared again outside the view check, as in onFailAccess.
                mPullToRefresh = false;
            }
        };
    }

    /**
     * Treats a missing adapter as empty, so callers need no null check.
     */
    private boolean adapterIsEmpty() {
        return mAdapter == null || mAdapter.getCount() == 0;
    }

    /**
     * Next start offset: the base plus the rows loaded, so a base of 0 and 40 rows give 40.
     * Pull-to-refresh clears the adapter only in onLoad, so those requests send 0 instead of this
     * value.
     */
    private int getCurrentStart() {
        return mPositionOfStartOfHavingData + mAdapter.getCount();
    }


    /**
     * Returns false for every key, so no key event is consumed here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
