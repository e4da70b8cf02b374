/*
 * Shows one coupon's detail screen. onCreate reads the coupon and brand values from the fragment
 * arguments and takes any coupon data already handed over through ActivityBridgeData. onCreateView
 * builds the views and creates mCouponListener, so onResume either renders that data at once or
 * fetches it through JsonCacheManager and renders it when the listener fires. showCouponState
 * draws the image, the HTML comment, the validity period and the button state. A long press on the
 * consume button opens a confirm dialog; confirming marks the coupon used, queues a POST through
 * RequestPoolManager and drops the cached GET responses.
 */
package com.quanovo.staffsnap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.CouponModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * クーポン詳細画面。
 */
public class MemberExtraDetailFragment extends EFBaseFragment {

	/** ログ出力タグ */
	private final static String TAG = "MemberExtraDetailFragment";
	
	/** Intentの付加情報タグ、クーポンID */
	public final static String EXTRAS_COUPON_ID = "extras_coupon_id";
	/** ブランドID */
	public final static String EXTRA_BRAND_ID = "extra_brand_id";
	/** ブランド名 */
	public final static String EXTRA_BRAND_NAME = "extra_brand_name";
	/** ブランドロゴ */
	public final static String EXTRA_BRAND_LOGO = "extra_brand_logo";
	
	/**
	 * Required: onCreate throws if it is null or empty, so every later URL built from it has an
	 * id.
	 */
	protected String mCouponId;
	private String mBrandId;
	private String mBrandName;
	private String mBrandLogo;

	/**
	 * Set only by showConsumeViews. showCouponState hides the disable overlay first, so this flag
	 * restores the used look when the screen is rendered again, for example after onResume.
	 */
	private boolean mExtraUsed = false;
	
	protected NewStatusManager mNewMan;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
	private RequestPoolManager mRPM;
	protected CouponModel.CouponData mData;	//設定済みの場合のみ、nullでない。
	private JsonCacheManager mClient;
	private FailOverOnLoadListener<CouponModel> mCouponListener;
	
	private SimpleDateFormat mDateFormat;
	
	private ViewGroup mGroupLoading;
	
	private ViewGroup mGroupBody;
	private WebView mWebView;
	private ImageView mImageCoupon;
	private TextView mTextLimit;
	private TextView mTextWarning;
	private ImageButton mButtonConsume;
	
	private ViewGroup mGroupDisable;
	private TextView mMessageDisable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opening this screen calls consume(mCouponId) on this manager at the end of
		// showCouponState, which clears the coupon's new state.
		mNewMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 172800000L);
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);
		Bundle bundle = getArguments();
		// Both a missing Bundle and a missing or empty id fail with the same RuntimeException, so
		// callers must always pass EXTRAS_COUPON_ID.
		if (bundle == null) {
			throw new RuntimeException("need EXTRAS_COUPON_ID");
		}
		mCouponId = bundle.getString(EXTRAS_COUPON_ID);
		if (mCouponId == null || mCouponId.equals("")) {
			throw new RuntimeException("need EXTRAS_COUPON_ID");
		}
		mBrandId = bundle.getString(EXTRA_BRAND_ID);
		mBrandName = bundle.getString(EXTRA_BRAND_NAME);
		mBrandLogo = bundle.getString(EXTRA_BRAND_LOGO);
		// The static bridge field is read once and cleared, so a later detail screen cannot pick
		// up this coupon's data; when it is null, onResume fetches from the server.
		mData = ActivityBridgeData.couponData;
		ActivityBridgeData.couponData = null;	//消去
		
		// The date pattern comes from a string resource and formats both ends of the validity
		// period.
		mDateFormat = new SimpleDateFormat(getString(R.string.format_date_2));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container ,false);

		mGroupLoading = (ViewGroup)view.findViewById(R.id.group_loading);
		// Loading stays visible and the body hidden until showCouponState swaps them, so nothing
		// half-filled is shown.
		mGroupLoading.setVisibility(View.VISIBLE);
		
		mGroupBody = (ViewGroup)view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mImageCoupon = (ImageView)view.findViewById(R.id.fragment_extra_image_extra);
		mTextLimit = (TextView)view.findViewById(R.id.fragment_extra_text_limit);
		mTextWarning = (TextView)view.findViewById(R.id.fragment_extra_warning_text);
		
		mGroupDisable = (ViewGroup)view.findViewById(R.id.fragment_extra_image_disable);
		mGroupDisable.setVisibility(View.GONE);
		mMessageDisable = (TextView)view.findViewById(R.id.fragment_extra_message_disable);

		mWebView = (WebView)view.findViewById(R.id.fragment_extra_detail_webview);
		
		mWebView.setVerticalScrollbarOverlay(true);
		// A background colour of 0 makes the WebView transparent so the layout shows behind the
		// HTML.
		mWebView.setBackgroundColor(0);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Fragment fragment = new InAppBrowzerFragment();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("title", "");
		    	bundle.putString("url", url);
		    	fragment.setArguments(bundle);
		        ((EFBaseActivity)getActivity()).showFragment(fragment);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// After a page load the same settings and link handling are applied again, but the
				// new client's onPageFinished only calls super, so this step runs only once.
				mWebView = (WebView)view.findViewById(R.id.fragment_extra_detail_webview);
				mWebView.setVerticalScrollbarOverlay(true);
				WebSettings ws = mWebView.getSettings();
				ws.setJavaScriptEnabled(true);
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Fragment fragment = new InAppBrowzerFragment();
				    	Bundle bundle = new Bundle();
				    	bundle.putString("title", "");
				    	bundle.putString("url", url);
				    	fragment.setArguments(bundle);
				        ((EFBaseActivity)getActivity()).showFragment(fragment);

						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
					}
				});
			}
		});
		
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View clickedView) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		mButtonConsume = (ImageButton)view.findViewById(R.id.fragment_extra_button_consume);
		// Only a long press consumes the coupon; a plain tap has no listener.
		mButtonConsume.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramView) {
				return onLongClickConsume();
			}
		});
		
		//ブランドのロゴ
		if (mBrandLogo != null) {
			// The logo is requested only when the caller passed EXTRA_BRAND_LOGO.
			ImageView imageView = (ImageView)view.findViewById(R.id.fragment_member_extra_image_logo);
			mHICM.request(mBrandLogo, imageView);
		}
		
		// This must run before onResume, because requestNewCouponState hands mCouponListener to
		// the request.
		setupListeners();
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The tab menu is hidden while this screen is started, and onStop shows it again.
		if (getActivity() != null && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// When the data came through the bridge, it is drawn without any network request.
		if (mData == null) {	//設定していない場合
			requestNewCouponState();
		} else {
			showCouponState();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the activity.
		return false;
	}
	
	/** 利用ボタンの長押し: 確認ダイアログで利用する */
	protected boolean onLongClickConsume() {
		CustomDialog customDialog = new CustomDialog();
		customDialog.setMessage(getString(R.string.extra_comment_9));
		customDialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
			@Override
			public void onClickCustomDialog(CustomDialog.CustomAction action) {
				switch(action.action) {
				// Only action 0 (the confirming choice) does anything; any other action just
				// closes the dialog.
				case 0:
					// The used look is applied before the request is queued, so the screen changes
					// at once whatever the server later replies.
					showConsumeViews();
					// One-time coupons go through addRquestFollow with the id as a separate value
					// and the tag coupon_consume; other types POST to the base URL with the id
					// appended.
					if ("onetime".equals(mData.getCoupontype())) {
						mRPM.addRquestFollow(AppConfig.getURLCouponconsumeBaseForPOST(), mCouponId, "POST", true, "coupon_consume");
					} else {
						mRPM.addRequest(AppConfig.getURLCouponconsumeBaseForPOST() + mCouponId, "POST", null);
					}
					//キャッシュクリア
					String url = AppConfig.getURLCouponBaseForGET() + mCouponId;
					// Every cached response whose URL starts with the coupon's GET URL, and then
					// with the user's uuid URL, is removed, so the next read reaches the server.
					mClient.clearStartWith(url);
					String uuid = EverforthOAuth20StatusManager.getInstance(getActivity()).get().uuid;
					url = AppConfig.getURLCouponBaseForGET() + uuid;
					mClient.clearStartWith(url);
					break;
				}
			}
		});
		customDialog.show(getFragmentManager(), getTag());

		return true;
	}

	/** この画面のレイアウト */
	protected int getLayoutId() {
		return R.layout.fragment_member_extra_detail;
	}
	
	/** クーポンの状況をサーバに問い合わせる */
	private void requestNewCouponState() {
		RequestUrlUtil requestURL = new RequestUrlUtil();
		requestURL.setUrl(AppConfig.getURLCouponBaseForGET() + mCouponId);
		// The reply arrives asynchronously in mCouponListener.onLoad, which stores the data and
		// calls showCouponState.
		mClient.requestGet(requestURL.getGetUrl(), CouponModel.class, mCouponListener);
	}
	
	/** クーポンを使用済みの表示にする。*/
	private void showConsumeViews() {
		mExtraUsed = true;
		// One-time coupons and reusable coupons show different used messages.
		if ("onetime".equals(mData.getCoupontype())) {
			mMessageDisable.setText(R.string.extra_comment_10);
		} else {
			mMessageDisable.setText(R.string.extra_comment_13);
		}
		mGroupDisable.setVisibility(View.VISIBLE);
		mButtonConsume.setEnabled(false);
	}
	/** クーポン期限切れの表示にする。*/
	private void showLimitViews() {
		String message = getString(R.string.extra_comment_11);
		mMessageDisable.setText(message);
		mGroupDisable.setVisibility(View.VISIBLE);
		mButtonConsume.setEnabled(false);
	}
	
	/** クーポンの表示をする。内容をサーバーから取得後(非同期)いずれかの経路で呼び出される */
	protected void showCouponState() {
		// Taking the time once means the start and limit checks below compare against the same
		// instant.
		long now = System.currentTimeMillis();
		Date couponStart = mData.getCouponstartInDate();		//クーポン利用開始時間
		Date couponLimit = mData.getCouponlimitInDate();	//クーポン利用制限時間
		// The overlay is reset here and then shown again only by the used or expired checks at the
		// end.
		mGroupDisable.setVisibility(View.GONE);
		mTextLimit.setVisibility(View.VISIBLE);

		String url;
		String content;
		// The after image and comment win only when the image URL is non-null and non-empty; an
		// after block with an empty URL falls back to the before block.
		if (mData.getAfter() != null && mData.getAfter().getImageurl() != null && !"".equals(mData.getAfter().getImageurl())) {
			url = S3ImageUrl.changeToDefaultImage(mData.getAfter().getImageurl());
			content = mData.getAfter().getComment();
		} else {
			url = S3ImageUrl.changeToDefaultImage(mData.getBefore().getImageurl());
			content = mData.getBefore().getComment();
		}
		mHICM.request(url, mImageCoupon, R.anim.image_faidin, new HttpImageCacheManager.OnLoadImageListener() {
			@Override
			public boolean onLoadImage(Bitmap bitmap, boolean isCache, String url, ImageView v, View progress, Animation anim) {
				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// For a 600×400 bitmap the ratio is 600/400 = 1.5. The cast assumes the layout
					// uses an InBoxImageView for the coupon image.
					float widthDivHeightRatio = (float)width / (float)height;
					if (v != null) {
						((InBoxImageView)v).setWidthDivHeightRatio(widthDivHeightRatio);
						v.setImageBitmap(bitmap);
					}
				} else {
					v.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onFailDownload(String url, ImageView v, View progress, Animation anim) {
				return false;
			}
		});
		
		String head = mSetting.getString("pref_wrapper_header");
		String foot = mSetting.getString("pref_wrapper_footer");
		
		// Empty content hides the WebView; otherwise the stored header and footer, when set, wrap
		// the HTML before loading.
		if (content == null || "".equals(content)) {
			mWebView.setVisibility(View.GONE);
		} else {
			if (head != null) {
				content = head + content;
			}
			if (foot != null) {
				content = content + foot;
			}
			mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
		
		if (mData.canUseManyTimes()) {
			mTextWarning.setText( getString(R.string.extra_comment_6));
		} else {
			mTextWarning.setText(getString(R.string.extra_comment_7));
		}

		// The two dates are joined with a wave dash, giving start〜limit.
		String limit = mDateFormat.format(couponStart) + "\u301c" + mDateFormat.format(couponLimit);
		mTextLimit.setText(getString(R.string.extra_comment_5, limit));
		
		// Before the start time the button is disabled with the before-start background; otherwise
		// it is enabled. The checks below may disable it again.
		if (now < couponStart.getTime()) {
			mButtonConsume.setEnabled(false);
			mButtonConsume.setBackgroundResource(R.drawable.btn_before_n);
		} else {
			mButtonConsume.setEnabled(true);
			mButtonConsume.setBackgroundResource(R.drawable.btn_store_confirm);
		}

		// The used state, known to the request pool or set locally, wins over expiry. A limit
		// equal to now counts as expired because the test is >=.
		if (mRPM.isFollow(mData.getId(), mData.isShown()) || mExtraUsed) {
			showConsumeViews();
		} else if (now >= couponLimit.getTime()) {	//期限切れの場合
			showLimitViews();
		}
		
		mNewMan.consume(mCouponId);
		
		// The body is revealed only after every field has been set.
		mGroupLoading.setVisibility(View.GONE);
		mGroupBody.setVisibility(View.VISIBLE);
	}
	
	private void setupListeners() {
		mCouponListener = new FailOverOnLoadListener<CouponModel>(getActivity(), mClient){
			@Override
			public void onLoad(String url, CouponModel result) {
				Log.d(TAG, "mCouponListener.onLoad()");
				// This runs when the async GET finishes. It replaces mData with the server's copy
				// and redraws the whole screen from it.
				mData = result.getData();
				showCouponState();
			}
		};
	}
}
