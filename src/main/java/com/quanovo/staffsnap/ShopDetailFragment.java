/*
 * Shows one shop's details, with a map marker, a call button, a map button and a link to the shop
 * brands' snaps. The shop id comes from the fragment arguments and is required. Shop data can also
 * be handed over through ActivityBridgeData; when none is there, it is fetched from the shop
 * detail URL. The call order matters: onCreate builds the request URL, onCreateView builds the
 * views and the load listener, and onResume either renders the shop at once or requests it, with
 * showDetail filling the screen. onPause sets refresh flags in the app settings when mReloadNew is
 * set.
 */
package com.quanovo.staffsnap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ShopDetailModel;
import com.quanovo.staffsnap.model.ShopListModel.ShopData;
import com.quanovo.staffsnap.model.TagsListModel.TagsData;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst.UAConst.Kind;
import com.quanovo.staffsnap.util.SLConst.UAConst.MediaContext;
import com.quanovo.staffsnap.util.SLConst.UAConst.Mediator;
import com.quanovo.staffsnap.util.SLConst.UAConst.Resouce;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * ショップ詳細画面
 */
public class ShopDetailFragment extends EFBaseFragment {
	/** LOG cat */
	private static final String TAG = "ShopDetailActivity";

	/**
	 * Argument keys: EXTRAS_SHOP_ID is required and EXTRAS_MODE is optional, taking one of the
	 * EXTRAS_MODE_* values.
	 */
	public static final String EXTRAS_BRAND_NAME = "extras_brand_name";
	public static final String EXTRAS_SHOP_ID = "extras_shop_id";
	public static final String EXTRAS_MODE = "extras_mode";
	public static final String EXTRAS_MODE_FOLLOW = "extras_mode_follow";
	public static final String EXTRAS_MODE_FOLLOWGPS = "extras_mode_followgps";
	public static final String EXTRAS_MODE_FOLLOWBRAND = "extras_mode_followbrand";

	/**
	 * Parsed form of the EXTRAS_MODE argument; a missing or unrecognised value becomes ALL.
	 */
	private enum Mode {
		ALL,
		FOLLOW,
		FOLLOWGPS,
		FOLLOWBRAND
	}
	private Mode mMode;

	/**
	 * JSON client used for the shop detail request; it also backs the failover listener and the
	 * request pool.
	 */
	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;

	/**
	 * Host activity, cast once in onCreate; used for logging and for opening the snap grid
	 * fragment.
	 */
	private TopActivity mTopActivity;

	private TextView mTitle;
	/** 読み込み中レイアウト */
	private ViewGroup mGroupLoading;
	/** 本体レイアウト */
	private ViewGroup mGroupBody;

	/** 店舗名 */
	private TextView mTextShopName;
	/** ブランド読み */
	private TextView mTextBrandName;
	/** 説明エリア */
	private ViewGroup mTextShopDescriptionRow;
	/** 説明 */
	private TextView mTextShopDescription;
	/** 住所エリア */
	private ViewGroup mTextAddressRow;
	/** 住所 */
	private TextView mTextAddress;
	/** 電話番号エリア */
	private ViewGroup mTextTelRow;
	/** 電話番号 */
	private TextView mTextTel;

	/** FAXエリア */
	private ViewGroup mTextFaxRow;
	/** FAX */
	private TextView mTextFax;

	/** 営業時間エリア */
	private ViewGroup mTextHoursRow;
	/** 営業時間 */
	private TextView mTextHours;
	/** 取り扱い対象エリア */
	private ViewGroup mTextTargetsRow;
	/** 取り扱い対象 */
	private TextView mTextTargets;
	/** 取扱ブランドエリア */
	private ViewGroup mTextCarriedBrandsRow;
	/** 取扱ブランド */
	private TextView mTextCarriedBrands;

	/** SVアイコン */
	private ImageView mSvIcon;

	/** callボタン */
	private ImageButton mButtonCall;
	/** mapボタン */
	private ImageButton mButtonMap;

	/** ブランドロゴ */
	private ImageView mImageBrandLogo;

	/** ショップ情報取得クライアント */
	private RequestPoolManager mRPM;
	/** ショップリスナー */
	private FailOverOnLoadListener<ShopDetailModel> mShopListListener;

	/** ブランド名 */
	private String mBrandName;
	/** ショップID */
	private String mShopId;
	/** ショップデータ */
	private ShopData mShopData = null;

	/** 店舗詳細URL準備 */
	private RequestUrlUtil mRequestURL;

	/** GoogleMap */
	private GoogleMap mMap;
	/** GoogleMap:MapFragment */
	private SupportMapFragment mSMF;
	/** ショップフォロー時のnews,coupon,snap新着ステータス更新 */
	private boolean mReloadNew = false;

	/**
	 * Status managers built on separate preference names ("pref_new_news_manager" and
	 * "pref_new_coupon_manager").
	 */
	private NewStatusManager mNewNewsMan;
	private NewStatusManager mNewCouponMan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mTopActivity = (TopActivity)this.getActivity();
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(this.getActivity().getApplicationContext(), mClient);

		// Missing arguments and a missing shop id both fail fast here, so later code can rely on
		// mShopId being non-null.
		Bundle extras = getArguments();
		if (extras == null) {
			throw new RuntimeException("need EXTRAS_SHOP_ID");
		} else{
			String modeStr = extras.getString(EXTRAS_MODE);
			// The mode string is compared constant-first, so a null mode safely falls through to
			// ALL.
			if ( EXTRAS_MODE_FOLLOW.equals(modeStr) ) {
				this.mMode = Mode.FOLLOW;
			} else if ( EXTRAS_MODE_FOLLOWGPS.equals(modeStr) ) {
				this.mMode = Mode.FOLLOWGPS;
			} else if ( EXTRAS_MODE_FOLLOWBRAND.equals(modeStr) ) {
				this.mMode = Mode.FOLLOWBRAND;
			} else {
				this.mMode = Mode.ALL;
			}
			this.mShopId = extras.getString(EXTRAS_SHOP_ID);
			if (this.mShopId == null) {
				throw new RuntimeException("need EXTRAS_SHOP_ID");
			}
		}

		// ショップデータはActivityBridgeDataから受け取る
		this.mShopData = ActivityBridgeData.shopData;
		ActivityBridgeData.shopData = null;

		this.mNewNewsMan = new NewStatusManager( this.getActivity(), "pref_new_news_manager", 172800000L );
		this.mNewCouponMan = new NewStatusManager( this.getActivity(), "pref_new_coupon_manager", 1209600000L );

		// Builds the detail URL as the base URL plus the shop id, with with=follow, so follow
		// information is requested. onResume reuses this URL.
		mRequestURL = new RequestUrlUtil();
		mRequestURL.setUrl(AppConfig.getURLShopDetailBaseForGET() + this.mShopId);
		mRequestURL.putParam("with", "follow");

		if ( this.mShopData != null ) {
		}

		// Sends a cacheless request with no listener, so nothing here receives its result; the
		// rendered data comes from the request in onResume.
		mClient.requestCachelessGet(mRequestURL.getGetUrl(), ShopDetailModel.class, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.fragment_shop_detail, container, false);

		// Shows the menu and back buttons and hides the info image in the shared header layout.
		view.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
        view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.header_image_info)).setVisibility(View.GONE);

		mTitle = (TextView)view.findViewById(R.id.header_text_title);

		this.mGroupLoading = (ViewGroup)view.findViewById(R.id.group_loading);
		this.mGroupBody = (ViewGroup)view.findViewById(R.id.group_body);

		view.findViewById(R.id.header_button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back pops this fragment off the activity's back stack instead of finishing the
				// activity.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		view.findViewById(R.id.header_button_menu).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		this.mTextShopName = (TextView)view.findViewById(R.id.fragment_shop_detail_text_name);
		this.mTextBrandName = (TextView)view.findViewById(R.id.fragment_shop_detail_text_brand_name);
		this.mTextShopDescriptionRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_description_row);
		this.mTextShopDescription = (TextView)view.findViewById(R.id.fragment_shop_detail_text_description);
		this.mTextAddressRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_address_row);
		this.mTextAddress = (TextView)view.findViewById(R.id.fragment_shop_detail_text_address);

		this.mTextTelRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_tel_row);
		this.mTextTel = (TextView)view.findViewById(R.id.fragment_shop_detail_text_tel);
		this.mTextFaxRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_fax_row);
		this.mTextFax = (TextView)view.findViewById(R.id.fragment_shop_detail_text_fax);

		this.mTextHoursRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_business_hours_row);
		this.mTextHours = (TextView)view.findViewById(R.id.fragment_shop_detail_text_business_hours);
		this.mTextTargetsRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_targets_row);
		this.mTextTargets = (TextView)view.findViewById(R.id.fragment_shop_detail_text_targets);
		this.mTextCarriedBrandsRow = (ViewGroup)view.findViewById(R.id.fragment_shop_detail_text_carried_brands_row);
		this.mTextCarriedBrands = (TextView)view.findViewById(R.id.fragment_shop_detail_text_carried_brands);
		this.mButtonCall = (ImageButton)view.findViewById(R.id.fragment_shop_detail_button_call);

		this.mSvIcon = (ImageView)view.findViewById(R.id.fragment_shop_detail_image_sv);

		this.mButtonMap = (ImageButton)view.findViewById(R.id.fragment_shop_detail_button_map);
		// The map and call handlers read mShopData directly. They work only after showDetail has
		// run, which is why both buttons start disabled below.
		this.mButtonMap.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Logs the map action with the coordinates as "lat,lng" and the shop id as
				// mediator before launching the map app.
				EverforthSendLog.getInstance().sendAction(mTopActivity, SendLogModelBuilder.getActionLogWithMediatorModel(
						Kind.REFER,
						MediaContext.SHOP_DETAIL,
						Resouce.MAP,
						"",
						mShopData.getLatitude()+ "," + mShopData.getLongitude(),
						Mediator.SHOP,
						mShopData.getId()));
				// MAP起動のIntentを仕掛ける
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mShopData.getLatitude() + "," + mShopData.getLongitude() + "&z=15") );
				// The geo URI centres on 0,0 and uses q= to search the shop's coordinates at zoom
				// 15; for example, lat 35.6 and lng 139.7 give "geo:0,0?q=35.6,139.7&z=15".
				startActivity( intent );
			}
		});
		this.mButtonCall.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Logs the phone action with the raw tel value before handing a tel: URI to the
				// system.
				EverforthSendLog.getInstance().sendAction(getActivity(), SendLogModelBuilder.getActionLogWithMediatorModel(
						Kind.REFER,
						MediaContext.SHOP_DETAIL,
						Resouce.PHONENUMBER,
						"",
						mShopData.getTel(),
						Mediator.SHOP,
						mShopData.getId()));
				// 電話起動のIntentを仕掛ける
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("tel:" + mShopData.getTel() ) );
				startActivity( intent );
			}
		});
		
		// Both buttons stay disabled until showDetail finds usable coordinates or a non-empty
		// phone number.
		this.mButtonCall.setEnabled(false);
		this.mButtonMap.setEnabled(false);
		
		view.findViewById(R.id.fragment_shop_detail_show_snaps_button).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
		        // ブランドがあれば Snap Gridを表示する
		        if(mShopData.getBrands() != null && mShopData.getBrands().size() > 0) {
					String mSearchShopBrandIds = "";
					String mSearchShopBrandName = "スナップ";
					for(int i = 0; i < mShopData.getBrands().size() ; i++){
						// Only the first brand's name replaces the default "スナップ" title; later
						// iterations leave the title unchanged.
						if( mSearchShopBrandName == "スナップ" ){
							mSearchShopBrandName = mShopData.getBrands().get(i).getName();
						}
						// A comma goes before every id except the first, so no leading or trailing
						// comma is produced.
						if(i > 0){
							mSearchShopBrandIds += ",";
						}
						mSearchShopBrandIds += mShopData.getBrands().get(i).getId();
					}

					RequestUrlUtil mRequestURL = new RequestUrlUtil();
					mRequestURL.setUrl(AppConfig.getURLSnapsForGET());
					mRequestURL.putParam("brands", mSearchShopBrandIds);

					// クエリ部分のみを取り出す
					String targetParam = mRequestURL.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");

					/**
					 * Snapフラグメント初期化
					 */
					SnapGridFragment fragment = new SnapGridFragment();
					// Opens the snap grid in search mode with the extracted query, a back button
					// and no menu.
					Bundle bundle = new Bundle();
					bundle.putString("extra_title", mSearchShopBrandName);
					bundle.putString("extra_mode", "mode_search");
					bundle.putString("extra_search", targetParam);
					bundle.putBoolean("extra_show_menu", false);
					bundle.putBoolean("extra_show_back_button", true);
					fragment.setArguments(bundle);

					/**
					 * フラグメント起動
					 */
					mTopActivity.showFragment(fragment);
		        }
			}
		});

	    // Google Map をセット
	    int iRes = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    // The map is embedded as a child fragment only when Play Services reports SUCCESS. mSMF
	    // stays null in every other case, and onResume checks for that.
	    if( iRes == ConnectionResult.SUCCESS ) {
			mSMF = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_shop_detail_fragment_map, mSMF);
			fragmentTransaction.commit();
	    } else if( GooglePlayServicesUtil.isUserRecoverableError(iRes) ) {
	    	// The first dialog only checks that one can be built; a second one, with request code
	    	// 1 and a cancel listener, is the one actually shown.
	    	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(iRes, getActivity(), 0);
	    	if ( dialog != null ) {
	    		dialog = GooglePlayServicesUtil.getErrorDialog(iRes, getActivity(), 1,
		            new DialogInterface.OnCancelListener() {
		        	@Override
	                public void onCancel(DialogInterface dialog) {
	                }
	            });
	    		dialog.show();
	    	}
	    } else {
	        Toast.makeText(getActivity(), "Google Play Services is not available.", Toast.LENGTH_LONG).show();
	    }

		// Must run before onResume, because onResume passes mShopListListener to the detail
		// request.
		setupListeners();

		return view;
	}

	@Override
	public void onStart(){
		// Hides the tab menu while this screen is visible; onStop shows it again, so the two calls
		// stay paired.
		super.onStart();
		((EFBaseActivity)this.getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop(){
		super.onStop();
		((EFBaseActivity)this.getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// The map view is hidden until showDetail places a marker and makes it visible, so a blank
		// map is never shown during loading.
		if ( this.mSMF != null ) {
			this.mMap = mSMF.getMap();
			this.mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			this.mSMF.getView().setVisibility(View.INVISIBLE);
		} else {
			// Shown on every resume when no map fragment was created.
			Toast.makeText(getActivity(), "お使いの端末では、MAPが表示されません。\nご了承くださいませ", Toast.LENGTH_LONG).show();
		}

		// Each resume shows the loading layout and hides the body; showDetail reverses both once
		// data is rendered.
		this.mGroupLoading.setVisibility(View.VISIBLE);
		this.mGroupBody.setVisibility(View.GONE);

		// With no handed-over data, the shop is fetched again on every resume; otherwise the
		// handed-over data is rendered without a request.
		if (mShopData == null) {
			// ショップ情報をゼロから読み込む。
			mClient.requestCachelessGet(mRequestURL.getGetUrl(), ShopDetailModel.class, this.mShopListListener);
		} else {
			showDetail(mShopData);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// When mReloadNew is set, several "need_to_refresh" flags and "followed_shop" are stored
		// for other screens to read. The flag is then cleared, so this happens once per set.
		if( this.mReloadNew ) {
			Log.d("TEST", "followed");
			mSetting.setBoolean("need_to_refresh_shop_follow", true);
			mSetting.setBoolean("need_to_refresh_blog_followshop", true);

			mSetting.setBoolean( "need_to_refresh_news_follow", true );
			mSetting.setBoolean( "need_to_refresh_coupon", true );
			mSetting.setBoolean( "followed_shop", true );

			this.mReloadNew = false;

			// タブバーの新着状態を更新する
			if ( this.getActivity() != null ) {
				((EFBaseActivity)this.getActivity()).checkNewStatus();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, so key events are not reported as handled by this fragment.
		return false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Listener 系
	////////////////////////////////////////////////////////////////////////////
	/**
	 * リスナーを設定
	 */
	private void setupListeners(){
		////////////////////////////////////////////////////////////////////////////
		// ショップ一覧リスナー
		////////////////////////////////////////////////////////////////////////////
		this.mShopListListener = new FailOverOnLoadListener<ShopDetailModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, ShopDetailModel model) {
				Log.d(TAG, "mShopListListener　onLoad()");

				mShopData = model.getData();
				showDetail(mShopData);
			}
		};
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////
	/**
	 * 店舗詳細を表示
	 * @param shopData
	 */
	private void showDetail(ShopData shopData){
		// 地図を表示
		try {
			// Any failure in this block, such as coordinates that cannot be parsed or no map
			// object, is caught below. The map button is then disabled and the map view hidden,
			// while the rest of the details still render.
			Double latitude = Double.valueOf(shopData.getLatitude());
			Double longitude = Double.valueOf(shopData.getLongitude());
			LatLng latlng = new LatLng(latitude, longitude);
			this.mMap.addMarker(new MarkerOptions().position(latlng).title(shopData.getName()));
			// Animates to the marker at zoom 15 over 1000 ms, with no callback.
			this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15), 1000, null );
			this.mMap.getUiSettings().setZoomControlsEnabled(false);
			this.mButtonMap.setEnabled(true);
			mSMF.getView().setVisibility(View.VISIBLE);

		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
			this.mButtonMap.setEnabled(false);

			if( mSMF != null && mSMF.getView() != null ) {
				mSMF.getView().setVisibility(View.GONE);
			}

		}

		BrandData brandData = null;
		// Reads brands from mShopData rather than the parameter; both callers pass mShopData, so
		// they hold the same object. Only the first brand sets the title and phonetic name.
		if(this.mShopData.getBrands() != null && this.mShopData.getBrands().size() > 0){
			brandData = this.mShopData.getBrands().get(0);
		}

		this.mTextBrandName.setText("");

		if(brandData != null) {
			this.mTitle.setText(brandData.getName());
			this.mTextBrandName.setText(brandData.getPhonetic_name());
		} else {
			// Without brands, the title falls back to "Shop" and the phonetic line stays empty.
			this.mTitle.setText("Shop");
		}
		this.mTitle.setVisibility(View.VISIBLE);


		// 店舗名を表示
		String shopname = shopData.getName();
		this.mTextShopName.setText(shopname);

		// 特徴を表示
		if(shopData.getDescription() != null && !shopData.getDescription().equals("")){
			this.mTextShopDescriptionRow.setVisibility(View.VISIBLE);
			this.mTextShopDescription.setText(shopData.getDescription());
		} else {
			this.mTextShopDescriptionRow.setVisibility(View.GONE);
			this.mTextShopDescription.setText("");
		}

		// 住所を表示
		final String address;
		String zipcode = shopData.getZipcode();
		String address1 = shopData.getAddress1();
		String address2 = shopData.getAddress2();
		String region = shopData.getRegion_name();

		// The address row is hidden only when both address lines are null.
		if( address1 == null && address2 == null ) {
			this.mTextAddressRow.setVisibility(View.GONE);
			address = "";
			this.mTextAddress.setText(address);
		} else {
			// The zip code line is added only when present; for example, "100-0001", "東京都", "千代田区"
			// and "1-1" give "〒100-0001\n東京都千代田区1-1".
			address = (zipcode!=null?"〒" + zipcode + "\n" :"") + region + address1 + address2;
			this.mTextAddressRow.setVisibility(View.VISIBLE);
			this.mTextAddress.setText(address);
		}

		String tel = shopData.getTel();
		// The call button is enabled only when a non-empty phone number is shown, which guards the
		// tel: handler.
		if( tel == null || "".equals(tel) ) {
			this.mTextTelRow.setVisibility(View.GONE);
			this.mButtonCall.setEnabled(false);
		} else {
			this.mTextTelRow.setVisibility(View.VISIBLE);
			this.mTextTel.setText(tel);
			this.mButtonCall.setEnabled(true);
		}

		String fax = shopData.getFax();
		if( fax == null || "".equals(fax) ) {
			this.mTextFaxRow.setVisibility(View.GONE);
		} else {
			this.mTextFaxRow.setVisibility(View.VISIBLE);
			this.mTextFax.setText(fax);
		}

		String open_hours = shopData.getOpen_hours();
		if(open_hours == null || open_hours.equals("")){
			this.mTextHoursRow.setVisibility(View.GONE);
		} else {
			this.mTextHoursRow.setVisibility(View.VISIBLE);
			this.mTextHours.setText(open_hours);
		}

		String targets = shopData.getTargetText();
		// Unlike the other rows, targets is not checked for null.
		if(!targets.equals("")){
			this.mTextTargetsRow.setVisibility(View.VISIBLE);
			this.mTextTargets.setText(targets);
		} else {
			this.mTextTargetsRow.setVisibility(View.GONE);
		}

		// 主な取り扱いブランドを表示
		String carried_brands = shopData.getCarried_brands();
		if(carried_brands == null || carried_brands.equals("")){
			this.mTextCarriedBrandsRow.setVisibility(View.GONE);
		} else {
			this.mTextCarriedBrandsRow.setVisibility(View.VISIBLE);
			this.mTextCarriedBrands.setText(carried_brands);
		}

		// The SV icon becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
		if ( this.mSvIcon != null ) {
			if ( checkSV( shopData.getTags(), "company.shop.category.タイプ.SV取り扱い店舗" ) ) {
				this.mSvIcon.setVisibility(View.VISIBLE);
			} else {
				this.mSvIcon.setVisibility(View.INVISIBLE);
			}
		}

		// Swapping the loading layout for the body is the last step, so the body appears only
		// after every field is set.
		this.mGroupLoading.setVisibility(View.GONE);
		this.mGroupBody.setVisibility(View.VISIBLE);
	}

	/**
	 * checks shop has fixed tag
	 * @param tags
	 * @param targetPathName
	 * @return
	 */
	private boolean checkSV( ArrayList<TagsData> tags, String targetPathName  ) {
		// A null list or null target path returns false. Tags with a null path are skipped, and
		// the scan returns true on the first exact path match, so duplicate tags do not matter.
		if ( tags != null && targetPathName != null ) {
			for ( TagsData tag : tags ) {
				if ( tag.getPathname() != null ) {
					if ( targetPathName.equals( tag.getPathname() ) )  {
						return true;
					}
				}
			}
		}
		return false;
	}

}
