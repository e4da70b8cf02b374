/*
 * Shows a paged, pull-to-refresh list of shops, fetched as JSON by one of several modes (all,
 * region, brand, location, followed shops) chosen from the fragment arguments. onCreate reads the
 * mode and builds the request URL and row adapter, onCreateView wires the list, and onResume
 * either runs a GPS check or starts the first request. requestListData fills in paging and
 * location parameters and sends the request; the listener built in setupListeners hands results or
 * failures to showList, which appends rows and switches between the loading, body and empty views.
 * The flags mLoading, mEndOfFile and mPullToRefresh are shared by these methods and decide whether
 * another page may be requested.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.libv2.location.LocationUpdater;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ShopAdapter;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 店舗リスト
 * 
 */
public class ShopListFragment extends EFBaseFragment {

	private static final String TAG = "ShopListFragment";

	/**
	 * Marker for an unknown position in mLat and mLon; 99999 lies outside any valid latitude or
	 * longitude, so it can never be a real coordinate.
	 */
	public static final double NOT_FOUND_LOCATION = 99999;

	/**
	 * Argument key whose string value picks the mode in onCreate; any value not matched there, or
	 * a missing value, falls back to Mode.ALL.
	 */
	public static final String EXTRAS_MODE = "extras_mode";
	public static final String EXTRAS_MODE_ALL = "extras_mode_all";
	public static final String EXTRAS_MODE_REGION = "extras_mode_region";
	public static final String EXTRAS_MODE_BRAND = "extras_mode_brand";
	public static final String EXTRAS_MODE_CATEGORY = "extras_mode_category";
	public static final String EXTRAS_MODE_FOLLOW = "extras_mode_follow";
	/**
	 * 渡された緯度経度を元にデータを取得。
	 */
	public static final String EXTRAS_MODE_GPS = "extras_mode_gps";
	/**
	 * 現在位置を元にデータを取得。
	 */
	public static final String EXTRAS_MODE_GPS_ONLY = "extras_mode_gps_only";
	/**
	 * Used as the mode value both when read in onCreate and when handed on to ShopDetailFragment
	 * on item click.
	 */
	public static final String EXTRAS_MODE_FOLLOWGPS = "extras_mode_followgps";
	public static final String EXTRAS_MODE_FOLLOWBRAND = "extras_mode_followbrand";
	/**
	 * 地域ID
	 */
	public static final String EXTRAS_AREA_ID = "extras_area_id";
	/**
	 * 地域名
	 */
	public static final String EXTRAS_AREA_NAME = "extras_area_name";
	/**
	 * リージョンID
	 */
	public static final String EXTRAS_REGION_ID = "extras_region_id";
	/**
	 * リージョン名
	 */
	public static final String EXTRAS_REGION_NAME = "extras_region_name";
	/**
	 * ブランドID
	 */
	public static final String EXTRAS_BRAND_ID = "extras_brand_id";
	/**
	 * ブランド名
	 */
	public static final String EXTRAS_BRAND_NAME = "extras_brand_name";
	/**
	 * ブランドロゴ
	 */
	public static final String EXTRAS_BRAND_LOGO = "extras_brand_logo";
	/**
	 * Read only in CATEGORY mode, which sets no request URL in onCreate.
	 */
	public static final String EXTRAS_CATEGORY_ID = "extras_category_id";
	/**
	 * 環境セットアップ直後
	 */
	public static final String EXTRAS_FIRST_FOLLOW = "extras_first_follow";
	/**
	 * フォローのみ
	 */
	public static final String EXTRAS_FOLLOW = "extras_follow";
	/**
	 * Read by the GPS and FOLLOWGPS modes; a missing key leaves the position at
	 * NOT_FOUND_LOCATION, so the device location is looked up on the first request.
	 */
	public static final String EXTRAS_LAT = "extras_lat";
	public static final String EXTRAS_LON = "extras_lon";

	private PullToRefreshListView mList;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;
	private ViewGroup mGroupLoading;	
	private TextView mEmptyText;
	private ShopAdapter mAdapter;
	/**
	 * Cache-aware JSON client; the same instance is passed to the request pool and the load
	 * listener, so cache clears here affect their requests too.
	 */
	private JsonCacheManager mClient;
	/**
	 * 読み込み中フラグ
	 */
	private boolean mLoading;
	/**
	 * Set by a pull-down; makes the next request start at offset 0, drop the cached endpoint and
	 * clear the adapter once data arrives, and is reset at the end of showList.
	 */
	private boolean mPullToRefresh;
	/**
	 * Set only in onCreate; every later branch (URL parameters, sorting, distance display,
	 * logging, detail mode) switches on it.
	 */
	private Mode mMode;
	private ViewGroup mGroupGPS;
	private LocationUpdater mLocationUpdater;
	/**
	 * Raised when the user is sent to the location settings screen, and consumed on the next
	 * onResume to restart loading.
	 */
	private boolean mSettingGPS;
	/**
	 * When true, the next onResume skips the GPS-disabled prompt; set on item click and after
	 * returning from settings, and cleared once the check is passed.
	 */
	private boolean mNoCheckGPS;
	/**
	 * リスト末尾フラグ
	 */
	private boolean mEndOfFile;

	private boolean mBrandHeader; // ブランドヘッダあり
	private LinearLayout mheaderBrandArea;
	private TextView mListHeaderText;
	private boolean mEnableTitle;// タイトル
	private boolean mEnableMenu;// メニューボタン
	private boolean mEnableRefreash;// プルダウン更新
	private TextView mTitle;
	private boolean gpsErrorDBUG = false;
	private boolean mFollow;

	private RequestPoolManager mRPM;
	private AppSettingManager mSetting;
	private RequestUrlUtil mRequestURL;
	/**
	 * Page size sent as "limit"; a page with fewer rows than this marks the end of the list in
	 * showList.
	 */
	private int mLimitRquest;
	private double mLat,mLon;
	private String mAreaId;
	private String mAreaName;
	private String mRegionId;
	private String mRegionName;
	private String mBrandId;
	private String mBrandName;
	private String mBrandLogo;
	private String mCategoryId;
	/**
	 * When true, paging is off: the footer spinner stays hidden and scrolling to the bottom never
	 * requests more. Every branch in onCreate sets it false.
	 */
	private boolean mOnceRequest;
	private HttpImageCacheManager mHICM;
	/**
	 * Base added to the adapter count to give the "start" offset of the next page.
	 */
	private int mPositionOfStartOfHavingData;
	

	/**
	 * Mode parsing must finish before the adapter is chosen, since the row layout depends on both
	 * mMode and mFollow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {    


		super.onCreate(savedInstanceState);

		// データアクセス
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);

		// 基本的な設定
		mEnableTitle = true;
		mEnableMenu = false;
		mEnableRefreash = true;

		// パラメータにより不可視項目を設定
		Bundle extras = this.getArguments();
		// Without arguments only mMode and mEnableMenu are set; mRequestURL stays unset.
		if (extras != null) {

			// follow
			if(extras.getBoolean(EXTRAS_FIRST_FOLLOW)){
				final String DELTag = getActivity().getResources().getString(R.string.warning_followshop);
				MessageDialog.showMessage(getActivity().getSupportFragmentManager(),DELTag);
			}

			mFollow = extras.getBoolean(EXTRAS_FOLLOW, false);


			mRequestURL = new RequestUrlUtil();
			mLimitRquest = 50;
			mOnceRequest = false;

			// mode
			String mode = extras.getString(EXTRAS_MODE);
			// Position-based modes create a LocationUpdater; onResume and onPause only run the GPS
			// check and location updates when it is non-null.
			if (EXTRAS_MODE_GPS_ONLY.equals(mode)) {
				mMode = Mode.GPS;
				// GPS_ONLY starts with an unknown position, so the first requestListData reads the
				// current location instead of using passed coordinates.
				mLon = mLat = NOT_FOUND_LOCATION;
				mLocationUpdater = new LocationUpdater(getActivity());

				mEnableMenu = true;
				mOnceRequest = false;
				mLimitRquest = 50;

				mRequestURL.setUrl(AppConfig.getURLShopsLocationForGET());
				mRequestURL.putParam("_execution_mode", "production");
				
			} else if (EXTRAS_MODE_GPS.equals(mode)) {
				mMode = Mode.GPS;
				mLat = extras.getDouble(EXTRAS_LAT,NOT_FOUND_LOCATION);
				mLon = extras.getDouble(EXTRAS_LON,NOT_FOUND_LOCATION);
				mLocationUpdater = new LocationUpdater(getActivity());

				mOnceRequest = false;
				mLimitRquest = 50;

				mRequestURL.setUrl(AppConfig.getURLShopsLocationForGET());
				mRequestURL.putParam("_execution_mode", "production");

				
			} else if (EXTRAS_MODE_FOLLOWGPS.equals(mode)) {
				mMode = Mode.FOLLOWGPS;
				mLat = extras.getDouble(EXTRAS_LAT,NOT_FOUND_LOCATION);
				mLon = extras.getDouble(EXTRAS_LON,NOT_FOUND_LOCATION);
				mLocationUpdater = new LocationUpdater(getActivity());

				mOnceRequest = false;
				mLimitRquest = 50;
				mRequestURL.setUrl(AppConfig.getURLShopsLocationForGET());
				mRequestURL.putParam("_execution_mode", "production");
				

			} else if (EXTRAS_MODE_FOLLOWBRAND.equals(mode)) {
				mMode = Mode.FOLLOWBRAND;
				mAreaId = extras.getString(EXTRAS_AREA_ID);
				mAreaName = extras.getString(EXTRAS_AREA_NAME);
				mRegionId = extras.getString(EXTRAS_REGION_ID);
				mRegionName = extras.getString(EXTRAS_REGION_NAME);
				mBrandId = extras.getString(EXTRAS_BRAND_ID);
				mBrandName = extras.getString(EXTRAS_BRAND_NAME);
				mBrandLogo = extras.getString(EXTRAS_BRAND_LOGO);

				mBrandHeader = true;

				mRequestURL.setUrl(AppConfig.getURLShopsBrandForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("brands", mBrandId);
				
				
			} else if (EXTRAS_MODE_REGION.equals(mode)) {
				mMode = Mode.REGION;
				mAreaId = extras.getString(EXTRAS_AREA_ID);
				mAreaName = extras.getString(EXTRAS_AREA_NAME);
				mRegionId = extras.getString(EXTRAS_REGION_ID);
				mRegionName = extras.getString(EXTRAS_REGION_NAME);
				
				mRequestURL.setUrl(AppConfig.getURLShopsRegionForGET());
				mRequestURL.putParam("_execution_mode", "production");
				// A region ID takes precedence; the area ID is sent as "tags" only when no region
				// ID was passed.
				if(mRegionId != null){
					mRequestURL.putParam("regions", mRegionId);
				}else if(mAreaId != null){
					mRequestURL.putParam("tags" , mAreaId);
				}
								
			} else if (EXTRAS_MODE_BRAND.equals(mode)) {
				mMode = Mode.BRAND;
				mAreaId = extras.getString(EXTRAS_AREA_ID);
				mAreaName = extras.getString(EXTRAS_AREA_NAME);
				mRegionId = extras.getString(EXTRAS_REGION_ID);
				mRegionName = extras.getString(EXTRAS_REGION_NAME);
				mBrandId = extras.getString(EXTRAS_BRAND_ID);
				mBrandName = extras.getString(EXTRAS_BRAND_NAME);
				mBrandLogo = extras.getString(EXTRAS_BRAND_LOGO);

				mBrandHeader = true;
				
				mRequestURL.setUrl(AppConfig.getURLShopsBrandForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("brands", mBrandId);
								
			} else if (EXTRAS_MODE_CATEGORY.equals(mode)) {
				mMode = Mode.CATEGORY;
				mCategoryId = extras.getString(EXTRAS_CATEGORY_ID);
				
			} else if (EXTRAS_MODE_FOLLOW.equals(mode)) {
				mMode = Mode.FOLLOW;
				mFollow = true;
				
				mRequestURL.setUrl(AppConfig.getURLShopsBrandForGET());
				mRequestURL.putParam("_execution_mode", "production");
				mRequestURL.putParam("follow", "true");
								
			} else {
				mMode = Mode.ALL;
				mEnableMenu = true;
				
				mRequestURL.setUrl(AppConfig.getURLShopsLocationForGET());
				mRequestURL.putParam("_execution_mode", "production");
				// 緯度経度は固定値
				mRequestURL.putParam("latitude", 51);
				mRequestURL.putParam("longitude", 156);
				mRequestURL.putParam("radious", 10000000);
				
			}

		} else {
			mMode = Mode.ALL;
			mEnableMenu = true;
		}

		// アダプタ
		if ( mFollow == false) {
			if (mMode == Mode.BRAND) {
				mAdapter = new ShopAdapter(getActivity(), R.layout.list_row_shop_for_brand,mHICM,mRPM);
			} else {
				mAdapter = new ShopAdapter(getActivity(), R.layout.list_row_shop,mHICM,mRPM);
			}
		} else {
			if (mMode == Mode.BRAND) {
				mAdapter = new ShopAdapter(getActivity(), R.layout.list_row_shop_follow_for_brand,mOnClickFollowListener,mHICM,mRPM);
			} else {
				mAdapter = new ShopAdapter(getActivity(), R.layout.list_row_shop_follow, mOnClickFollowListener,mHICM,mRPM);
			}
		}
		
		// These managers are created only in follow mode, so they stay null otherwise.
		if(mFollow){
			mNewNewsMan = new NewStatusManager(getActivity(), "pref_new_news_manager",172800000L);
			mNewCouponMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager",1209600000L);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// UIの構築
		View root = inflater.inflate(R.layout.fragment_shop_list, container, false);
		
		// リストの背景などを設定
		mGroupLoading = (ViewGroup) root.findViewById(R.id.group_loading);
		// The loading view is shown first and the body and empty views hidden; showList or
		// requestListData switch them once a result or a no-request decision arrives.
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) root.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup) root.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);
		mGroupGPS = (ViewGroup) root.findViewById(R.id.group_gps_setting);
		mGroupGPS.setVisibility(View.GONE);
		mEmptyText = (TextView) root.findViewById(R.id.body_empty_text);

		// ヘッダ背景を準備
		// タブメニューで呼び出される場合、トップページからの遷移で利用する場合でUIを動的に切り替える
		View buttonMenu = root.findViewById(R.id.header_button_menu);
		buttonMenu.setVisibility(View.VISIBLE);
		View buttonBack = root.findViewById(R.id.header_button_back);
		buttonBack.setVisibility(View.VISIBLE);

		ImageView titleLogo = (ImageView) root.findViewById(R.id.header_image_info);
		titleLogo.setVisibility(View.GONE);

		mTitle = (TextView) root.findViewById(R.id.header_text_title);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("Shop");

		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});
		// Tab-style use (menu enabled) hides the back button; otherwise back pops this fragment
		// off the back stack.
		if(mEnableMenu){
			buttonBack.setVisibility(View.INVISIBLE);
		}else{
			// 戻るタイプで利用されるときは戻るボタンを有効にする。
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		// リスト
		// pull_to_refreshを利用する
		mList = (PullToRefreshListView) root.findViewById(R.id.fragment_shop_list_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		// The footer is added before setAdapter, as the platform list view requires for footers
		// added to an adapter.
		mList.getRefreshableView().setScrollingCacheEnabled(false);

		// フッタ
		View footer = inflater.inflate(R.layout.list_footer, null);
		mList.getRefreshableView().addFooterView(footer, null, false);
		mFooterLoading = (ViewGroup) footer.findViewById(R.id.list_footer_loading);
		// The spinner row is hidden when paging is off or the last page was already reached, for
		// example when the view is rebuilt from the back stack.
		mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE : View.VISIBLE);
		mFooterBottom = (ViewGroup) footer.findViewById(R.id.list_footer_bottom);
		// The bottom spacer footer is shown only in tab-style use, where the bottom tab menu stays
		// visible.
		mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

		if (mEnableRefreash) {
			// PULL_DOWN_TO_REFRESHに設定すると、一番上にある時しかプルダウン更新できない
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// A pull while a request is running is ended at once instead of starting a
					// second, overlapping request.
					if (!mLoading) {
						// Location modes forget the stored position so the refresh looks up a
						// fresh current location.
						if (Mode.GPS == mMode) mLon = mLat = NOT_FOUND_LOCATION;
						if (Mode.FOLLOWGPS == mMode) mLon = mLat = NOT_FOUND_LOCATION;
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

		// スクロールリスナー
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when the last row (the footer included) becomes visible, but
				// only if rows already exist, paging is on, nothing is loading and the end was not
				// reached; the first page comes from onResume instead.
				if (!adapterIsEmpty() && totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount && !mOnceRequest && !mLoading && !mEndOfFile) {
					requestListData();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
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

		// クリックリスナー
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
				// Returning from the detail screen must not show the GPS prompt again, so the next
				// onResume skips that check.
				mNoCheckGPS = true;
				ShopListModel.ShopData shopData = (ShopListModel.ShopData) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);
				
				// データを渡す
				ActivityBridgeData.shopData = shopData;
				
				// ログ
				EverforthSendLog.getInstance().sendView(
						getActivity(), 
						SendLogModelBuilder.getPageViewLogModel(SLConst.UAConst.Kind.PAGEVIEW, SLConst.UAConst.MediaContext.SHOP_DETAIL, SLConst.UAConst.TriggerOperation.SELECTION, SLConst.UAConst.Resouce.SHOP, shopData.getId()));
				
				// 遷移
				Fragment fragment = new ShopDetailFragment();
				Bundle bundle = new Bundle();
				bundle.putString("extras_shop_id", shopData.getId());
				// Only the three follow-related modes forward a mode to the detail screen; other
				// modes send just the shop ID.
				if(mMode == Mode.FOLLOW)bundle.putString("extras_mode", "extras_mode_follow");
				if(mMode == Mode.FOLLOWGPS)bundle.putString("extras_mode", "extras_mode_followgps");
				if(mMode == Mode.FOLLOWBRAND)bundle.putString("extras_mode", "extras_mode_followbrand");
				fragment.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(fragment);
			}
		});

		// アダプタ
		mList.setAdapter(mAdapter);

		// リスナー
		setupListeners();

		return root;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// リスト
		mList.getRefreshableView().setAdapter(null);
		mList.setAdapter(null);
		mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mList.setOnScrollListener(null);
		mList.setOnItemClickListener(null);
		mList = null;

		// その他
		mGroupBody = null;
		mGroupEmpty = null;
		mGroupLoading = null;
		mFooterLoading = null;
		mFooterBottom = null;
	}

	@Override
	public void onStart() {

		super.onStart();

		// 下部タブメニューを表示するかどうか
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}

	}

	@Override
	public void onStop() {

		super.onStop();

		// 下部タブメニューの表示
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}

	}

	@Override
	public void onResume() {
		
		super.onResume();
		com.quanovo.libv2.util.Log.d(TAG,"onResume()");

		// Everforth Send Log: listview
		// ---------------------
		String mediaContext;
		String resourceFilter;
		// Maps the mode to the log context and filter of the list-view log sent on every resume;
		// modes not listed share the plain shop-list context and an empty filter.
		switch(mMode){
		case GPS:
			mediaContext = SLConst.UAConst.MediaContext.SHOP_LIST_BYLOCATION;
			resourceFilter = SLConst.UAConst.ResouceFilter.LOCATION;
			break;
		case BRAND:
			mediaContext = SLConst.UAConst.MediaContext.SHOP_LIST_BYBRAND;
			resourceFilter = SLConst.UAConst.ResouceFilter.BRAND;
			break;
		case REGION:
			mediaContext = SLConst.UAConst.MediaContext.SHOP_LIST_BYAREA;
			resourceFilter = SLConst.UAConst.ResouceFilter.CATEGORIZED;
			break;
		case ALL:
		default:
			mediaContext = SLConst.UAConst.MediaContext.SHOP_LIST;
			resourceFilter = "";
			break;
		}
		EverforthSendLog.getInstance().sendView(
				getActivity(), 
				SendLogModelBuilder.getListViewLogModel(SLConst.UAConst.Kind.LISTVIEW, mediaContext, SLConst.UAConst.TriggerOperation.REFRESH, SLConst.UAConst.Resouce.SHOP, resourceFilter));
		
		
		// GPSが有効かどうかを事前にチェック
		if (mLocationUpdater != null) {
			mGroupGPS.setVisibility(View.GONE);
			// Returning from location settings with GPS now on: the list is cleared and the
			// request is delayed 5000 ms. The view check covers the fragment having been torn
			// down in the meantime.
			if (mSettingGPS) {
				mSettingGPS = false;
				mNoCheckGPS = true;
				mLocationUpdater.onResume();
				if (mLocationUpdater.checkGPSService()) {
					// 設定から戻ったので少し待ってから取得を開始
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
					mLoading = false;
					mEndOfFile = false;
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							if(mList != null)
							requestListData();
						}
					},5000);
					return;
				}
			}
			// If location is off and no skip was requested, the settings prompt is shown and no
			// request is made; tapping it disables and hides the button and raises mSettingGPS so
			// the return path above runs.
			if (!mNoCheckGPS && !mLocationUpdater.checkGPSService()) {
				mGroupGPS.setVisibility(View.VISIBLE);
				mGroupGPS.findViewById(R.id.fragment_shop_btn_gps).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {									
						v.setEnabled(false);
						mSettingGPS = true;
						Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(callGPSSettingIntent);
						v.setVisibility(View.GONE);
					}
				});
				return;
			}
			// Clearing the skip flag here means it covers exactly one resume.
			mNoCheckGPS = false;
			mLocationUpdater.onResume();
		}
		//リロードの時は情報を消す。
		//このタイミングは即座にデータ取得ができないので先に消す
		if(isReload()){
			mAdapter.clear();		
			mLoading = false;
			mEndOfFile = false;
			mClient.clearStartWith(mRequestURL.getClearUrl());		
		}
		// リスト
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}
		// With rows present and no pull pending, the earlier content is shown again without a new
		// request.
		if (adapterIsEmpty() && !mLoading) {
			requestListData();
		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public void onPause() {
		super.onPause();		
		com.quanovo.libv2.util.Log.d(TAG,"onPause()");
		
		// 暗黙的位置情報更新
		if (mLocationUpdater != null) {
			mLocationUpdater.onPause();
		}
		// After any follow change here, refresh flags for several follow-based screens are stored
		// and the activity is asked to recheck its new-item status; the flag is reset so this runs
		// once per change.
		if (mReloadNew) {
			mSetting.setBoolean("need_to_refresh_shop_follow",true);
			mSetting.setBoolean("need_to_refresh_blog_followshop",true);
			mSetting.setBoolean("need_to_refresh_news_follow",true);
			mSetting.setBoolean("need_to_refresh_coupon",true);
			mSetting.setBoolean("need_to_refresh_styling_follow",true);

			mSetting.setBoolean("followed_shop",true);

			mReloadNew = false;
			if(getActivity() != null){
				((EFBaseActivity)getActivity()).checkNewStatus();
			}
		}

	}


	/**
	 * Queues a follow or unfollow PUT for the shop in the request pool and always returns true;
	 * the pool entry is tagged "shop_follow", which isReload and showList check for pending follow
	 * requests.
	 */
	private ShopAdapter.OnClickFollowListener mOnClickFollowListener = new ShopAdapter.OnClickFollowListener() {
		@Override
		public boolean judgeToChangeFollowing(String id, boolean isFollowing) {

			int follow = 0;
			for (int i = 0, l = mAdapter.getCount(); i < l; i++) {
				ShopListModel.ShopData data = (ShopListModel.ShopData) mAdapter.getItem(i);
				if (data.isFollow() != null && data.isFollow() || data.isFollowed() != null && data.isFollowed()) {
					follow++;
				}
			}
			
			//RPMに店のフォローリクエストを追加
			mRPM.addRquestFollow(AppConfig.getURLShopFollowBaseForPOST(), id, "PUT", "follow", isFollowing, "shop_follow");
			//フォロー情報を変えたらリロード
			mReloadNew = true;
			return true;
		};
	};

	/**
	 * Sets mLoading up front so the scroll and pull listeners cannot start a second request; it is
	 * cleared in showList, or below when no position is available.
	 */
	private void requestListData() {
		mLoading = true;
		mEndOfFile = false;
		
		// A pull-down clears the cached endpoint so the first page is fetched from the server
		// rather than the cache.
		if (mPullToRefresh) {
			// disable cache
			mClient.clearEndpoint(mRequestURL.getClearUrl());			
		}
		
		
		switch (mMode) {
		default:
			// Non-location modes page by offset: start is 0 on a pull, else the rows already held;
			// for example, with 50 rows loaded and a base of 0, the next page asks start=50,
			// limit=50.
			mRequestURL.putParam("start",mPullToRefresh ? 0 : getCurrentStart());
			mRequestURL.putParam("limit",mLimitRquest);
			break;
		case GPS:
		case FOLLOWGPS:		
			// 位置情報が不明な場合は現在位置を取得
			if (mLat == NOT_FOUND_LOCATION) {
				Location l = null;
				if (mLocationUpdater != null) {
					// 暗黙的現在値更新
					if (gpsErrorDBUG) {
						gpsErrorDBUG = false;
					} else {
						l = mLocationUpdater.getLocation();
					}
				}

				// When no location is available a toast is shown and the position stays unknown,
				// which cancels the request below.
				if(l == null){
					// 位置情報の取得ができない
					Log.d(TAG ,"l is null");
					Toast.makeText(getActivity(), "現在位置を取得できませんでした。見通しの良い場所でお試し下さい。", Toast.LENGTH_LONG).show();
				}else{
					Log.d(TAG ,"l is not null");
					mLat = l.getLatitude();
					mLon = l.getLongitude();
				}
			}

			// Without a position no request is sent: mLoading is cleared and the UI is finished in
			// the else-branch at the end.
			if (mLat == NOT_FOUND_LOCATION) {
				mLoading = false;
			} else {
				
				mRequestURL.putParam("latitude",mLat);
				mRequestURL.putParam("longitude", mLon);
				mRequestURL.putParam("radious",5000);
				mRequestURL.putParam("start",mPullToRefresh ? 0 : getCurrentStart());
				mRequestURL.putParam("limit",mLimitRquest);					
			}			
		}		

		
		// DBGで利用
		Log.d("TESUTEST", mRequestURL.getGetUrl());
		
		if (mLoading) {
			// Follow mode asks for follow state in the response and bypasses the cache, since
			// follow state may have changed; the "with" parameter stays set for later pages.
			if(mFollow){
				mRequestURL.putParam("with", "follow");
				mClient.requestCachelessGet(mRequestURL.getGetUrl(), ShopListModel.class, mShopListListener);
			}else{
				mClient.requestGet(mRequestURL.getGetUrl(), ShopListModel.class, mShopListListener);
			}
		} else if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mFooterLoading.setVisibility(mEndOfFile || mOnceRequest ? View.GONE : View.VISIBLE);
			if (adapterIsEmpty()) {
				mEmptyText.setText(R.string.warning_empty);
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

	/**
	 * Built in setupListeners from onCreateView, so it must exist before requestListData first
	 * runs.
	 */
	private FailOverOnLoadListener<ShopListModel> mShopListListener;

	private NewStatusManager mNewNewsMan;

	private NewStatusManager mNewCouponMan;

	private boolean mReloadNew = false;

	private void setupListeners() {
		// A failure marks the end of the list, stopping further page requests, and passes null to
		// showList, which then only refreshes the views.
		mShopListListener = new FailOverOnLoadListener<ShopListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String requestUrl,String error,int httpStatus,boolean isPost) {
				super.onFailAccess(requestUrl,error,httpStatus,isPost);
				Log.d(TAG,"onFailAccess()");
				mEndOfFile = true;
				showList(null);
			}

			@Override
			public void onLoad(String requestUrl,ShopListModel object) {
				Log.d(TAG,"onLoad()");
				showList(object.getData());
			}
		};
	}

	/**
	 * Null data (a failure) skips the adding step and only updates the loading, body, empty and
	 * footer views.
	 */
	private void showList(List<ShopListModel.ShopData> data) {

		if (data != null) {
			// On a pull the old rows are dropped only now that new data has arrived, so a failed
			// refresh keeps the previous list.
			if (mPullToRefresh) {
				mEndOfFile = false;
				mAdapter.clear();
			}

			// When the first follow-mode page loads while a follow request is still queued, a
			// notice dialog is shown if the fragment is active.
			if (adapterIsEmpty() && mFollow) {

				if(mRPM.contains("shop_follow") && isActive()){
					CustomDialog dialog = new CustomDialog();
					dialog.setResouce(R.layout.dialog_custom_ok);
					dialog.setMessage(getString(R.string.warning_readonly));
					dialog.show(getFragmentManager(), getTag());
				}

			}

			// GPS以外はブランド名でソート
			boolean isAdd = false;
			// Rows are copied before sorting so the model's own list is left in its original
			// order; only location modes keep the server's order.
			ArrayList<ShopListModel.ShopData> cdata = new ArrayList<ShopListModel.ShopData>(data);
			if (Mode.GPS != mMode && Mode.FOLLOWGPS != mMode) {
				Collections.sort(cdata, ShopListModel.brandNameComparator());
			}
			for (ShopListModel.ShopData shop : cdata) {

				// 位置情報がない場合は距離を表示しない
				if (Mode.GPS != mMode && Mode.FOLLOWGPS != mMode || mLat == NOT_FOUND_LOCATION) {
					shop.setDistance(null);
				}

				if (Mode.BRAND == mMode) {
				}

				mAdapter.add(shop);
				isAdd = true;
			}

			// 最後
			if (!isAdd) {
				mEndOfFile = true;
			} else if (mLimitRquest > data.size()) {
				// セットした件数が少なかったらもう終わり
				mEndOfFile = true;
			}
		}

		// Cleared whether or not data arrived, so the scroll listener may request again unless the
		// end was reached.
		mLoading = false;
		mAdapter.notifyDataSetChanged();

		if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);

			// The empty text depends on mode: follow mode gets its own no-followed-shops message.
			if (adapterIsEmpty()) {
				if (Mode.FOLLOW == mMode){
					mEmptyText.setText(R.string.warning_nofollow_shop);
				}else{
					mEmptyText.setText(R.string.warning_notfound_shop);
				}
				
				mGroupEmpty.setVisibility(View.VISIBLE);
			} else {
				mGroupEmpty.setVisibility(View.GONE);
			}

			mFooterLoading.setVisibility(mEndOfFile || mOnceRequest? View.GONE : View.VISIBLE);
			if (mPullToRefresh) {
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
		}
		// Reset even when the view is gone, so a later resume does not treat a stale pull as still
		// pending.
		mPullToRefresh = false;
	}

	/**
	 * Offset of the next page: the base field plus the rows already in the adapter.
	 */
	private int getCurrentStart() {
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private boolean adapterIsEmpty() {
		// A missing adapter counts as empty, so callers need no null check.
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	private enum Mode {ALL, REGION, BRAND, GPS, FOLLOWGPS, FOLLOWBRAND, CATEGORY, FOLLOW}

	/**
	 * Always returns false, so the back key is never consumed here and is left to the caller.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			break;
		}
		return result;
	}
	
	// reload flag
	private boolean isReload(){
		boolean result = false;
		switch (mMode) {
		case FOLLOW:
			if( !mRPM.contains("shop_follow") && mSetting.getBoolean("need_to_refresh_shop_follow")
					){
				mSetting.setBoolean("need_to_refresh_shop_follow",false);
				result = true;
			}
			break;
		}
		return result;
	}

}
