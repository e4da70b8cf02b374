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
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.Belonging_to;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.CouponModel;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * クーポン詳細画面。内容・利用期間・対象店舗を表示し、長押しと確認で利用する(未ログインならログインを先に)。
 */
public class CouponDetailFragment extends EFBaseFragment {

	/** ログ出力タグ */
	private final static String TAG = "CouponDetailFragment";

	/** Intentの付加情報タグ、クーポンID */
	public final static String EXTRAS_COUPON_ID = "extras_coupon_id";

	private String mCouponId;

	/** この画面で利用した場合は true のまま */
	private boolean mCouponUsed = false;

	private NewStatusManager mNewMan;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
	private RequestPoolManager mRPM;
	private UserLoginManager mULM;
	private CouponModel.CouponData mData;	//設定済みの場合のみ、nullでない。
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
	private TextView mTextShopList;
	private ImageButton mButtonShopList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// クーポンの新着は14日間(CouponListFragment と同じ)
		mNewMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 24L * 60L * 60L * 1000L * 14L);
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);
		mULM = UserLoginManager.getInstance(getActivity().getApplicationContext());
		Bundle bundle = getArguments();
		if (bundle == null) {
			throw new RuntimeException("need EXTRAS_COUPON_ID");
		}
		mCouponId = bundle.getString(EXTRAS_COUPON_ID);
		if (mCouponId == null || mCouponId.equals("")) {
			throw new RuntimeException("need EXTRAS_COUPON_ID");
		}
		// 一覧から渡されたクーポンを受け取って消去。無い場合は onResume でサーバから取得する
		mData = ActivityBridgeData.couponData;
		ActivityBridgeData.couponData = null;	//消去

		mDateFormat = new SimpleDateFormat(getString(R.string.format_date_2));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coupon_detail, container, false);

		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mImageCoupon = (ImageView) view.findViewById(R.id.fragment_extra_image_extra);
		mTextLimit = (TextView) view.findViewById(R.id.fragment_extra_text_limit);
		mTextWarning = (TextView) view.findViewById(R.id.fragment_extra_warning_text);
		mGroupDisable = (ViewGroup) view.findViewById(R.id.fragment_extra_image_disable);
		mGroupDisable.setVisibility(View.GONE);
		mMessageDisable = (TextView) view.findViewById(R.id.fragment_extra_message_disable);
		mTextShopList = (TextView) view.findViewById(R.id.fragment_news_detail_text_shop_list);
		mButtonShopList = (ImageButton) view.findViewById(R.id.fragment_news_detail_button_shop_list);

		mWebView = (WebView) view.findViewById(R.id.fragment_extra_detail_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setBackgroundColor(0);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// リンクはアプリ内ブラウザで開く
				Fragment fragment = new InAppBrowzerFragment();
				Bundle bundle = new Bundle();
				bundle.putString("title", "");
				bundle.putString("url", url);
				fragment.setArguments(bundle);
				((EFBaseActivity) getActivity()).showFragment(fragment);
				return true;
			}
		});

		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		mButtonConsume = (ImageButton) view.findViewById(R.id.fragment_extra_button_consume);
		// 長押し→確認ダイアログで利用する。未ログインならログイン後にこの画面へ戻す
		mButtonConsume.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View paramView) {
				if (!mULM.isLogin()) {
					Fragment fragment = new MemberFragment();
					Bundle args = new Bundle();
					args.putBoolean(MemberFragment.EXTRA_LOGIN_COUPON, true);
					args.putString(MemberFragment.EXTRA_COUPON_ID, mCouponId);
					args.putBoolean(MemberFragment.EXTRA_SHOW_MENU, false);
					fragment.setArguments(args);
					((EFBaseActivity) getActivity()).showFragment(fragment);
					return true;
				}
				CustomDialog customDialog = new CustomDialog();
				customDialog.setMessage(getString(R.string.extra_comment_9));
				customDialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
					@Override
					public void onClickCustomDialog(CustomDialog.CustomAction action) {
						if (action.action == CustomDialog.CustomAction.POSITIVE) {
							consume();
						}
					}
				});
				customDialog.show(getFragmentManager(), getTag());
				return true;
			}
		});

		mButtonShopList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShopList();
			}
		});

		setupListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		if (mData == null) {	//設定していない場合
			RequestUrlUtil requestURL = new RequestUrlUtil();
			requestURL.setUrl(AppConfig.getURLCouponBaseForGET() + mCouponId);
			mClient.requestGet(requestURL.getGetUrl(), CouponModel.class, mCouponListener);
		} else {
			showCouponState();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/** クーポンを利用する(MemberExtraDetailFragment と同じ送信)。*/
	private void consume() {
		showConsumeViews();
		if ("onetime".equals(mData.getCoupontype())) {
			mRPM.addRquestFollow(AppConfig.getURLCouponconsumeBaseForPOST(), mCouponId, "POST", true, "coupon_consume");
		} else {
			mRPM.addRequest(AppConfig.getURLCouponconsumeBaseForPOST() + mCouponId, "POST", null);
		}
		//キャッシュクリア
		mClient.clearStartWith(AppConfig.getURLCouponBaseForGET() + mCouponId);
	}

	/** クーポンを使用済みの表示にする。*/
	private void showConsumeViews() {
		mCouponUsed = true;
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
		mMessageDisable.setText(R.string.extra_comment_11);
		mGroupDisable.setVisibility(View.VISIBLE);
		mButtonConsume.setEnabled(false);
	}

	/** クーポンの表示をする。*/
	private void showCouponState() {
		long now = System.currentTimeMillis();
		Date couponStart = mData.getCouponstartInDate();
		Date couponLimit = mData.getCouponlimitInDate();
		mGroupDisable.setVisibility(View.GONE);

		CouponModel.CouponState state = mData.getBefore();
		if (mData.getAfter() != null && mData.getAfter().getImageurl() != null && !"".equals(mData.getAfter().getImageurl())) {
			state = mData.getAfter();
		}
		mHICM.request(S3ImageUrl.changeToDefaultImage(state.getImageurl()), mImageCoupon, R.anim.image_faidin,
				new HttpImageCacheManager.OnLoadImageListener() {
			@Override
			public boolean onLoadImage(Bitmap bitmap, boolean isCache, String url, ImageView v, View progress, Animation anim) {
				if (bitmap != null) {
					if (v != null) {
						((InBoxImageView) v).setWidthDivHeightRatio((float) bitmap.getWidth() / (float) bitmap.getHeight());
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

		String content = state.getComment();
		String head = mSetting.getString("pref_wrapper_header");
		String foot = mSetting.getString("pref_wrapper_footer");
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

		mTextWarning.setText(getString(mData.canUseManyTimes() ? R.string.extra_comment_6 : R.string.extra_comment_7));
		String limit = mDateFormat.format(couponStart) + "\u301c" + mDateFormat.format(couponLimit);
		mTextLimit.setText(getString(R.string.extra_comment_5, limit));

		// 開始前は押せない
		if (now < couponStart.getTime()) {
			mButtonConsume.setEnabled(false);
			mButtonConsume.setBackgroundResource(R.drawable.btn_before_n);
		} else {
			mButtonConsume.setEnabled(true);
			mButtonConsume.setBackgroundResource(R.drawable.btn_store_confirm);
		}
		if (mRPM.isFollow(mData.getId(), mData.isShown()) || mCouponUsed) {
			showConsumeViews();
		} else if (now >= couponLimit.getTime()) {	//期限切れの場合
			showLimitViews();
		}

		showShopText();

		// 既読にしてSHOPタブの新着表示を更新
		mNewMan.consume(mCouponId);
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setTabMenuNew("pref_new_coupon_manager", mNewMan.count() > 0);
		}

		mGroupLoading.setVisibility(View.GONE);
		mGroupBody.setVisibility(View.VISIBLE);
	}

	/** 対象店舗の表示。店舗が分かる場合は一覧ボタン、ブランド全店の場合は文言のみ。*/
	private void showShopText() {
		mTextShopList.setVisibility(View.VISIBLE);
		if ((mData.getBelonging_to() != null && mData.getBelonging_to().size() > 0)
				|| (mData.getShops() != null && mData.getShops().size() > 0)) {
			mButtonShopList.setVisibility(View.VISIBLE);
		} else {
			mButtonShopList.setVisibility(View.GONE);
			ArrayList<BrandData> brands = mData.getBrands();
			if (brands != null && brands.size() > 0) {
				mTextShopList.setText("対象店舗：" + brands.get(0).getName() + "全店");
			} else {
				mTextShopList.setText("対象店舗：全店");
			}
		}
	}

	/** 対象店舗の一覧(NewsDetailFragment と同じ扱い)。*/
	private void showShopList() {
		if (mData == null) {
			return;
		}
		ArrayList<String> strings = new ArrayList<String>();
		ArrayList<String> backupStrings = new ArrayList<String>();
		if (mData.getBelonging_to() != null && mData.getBelonging_to().size() > 0) {
			for (Belonging_to data : mData.getBelonging_to()) {
				if ("shop".equals(data.getResource())) {
					strings.add(data.getName());
				} else if ("brand".equals(data.getResource())) {
					backupStrings.add(data.getName() + "全店");
				}
			}
		} else {
			for (ShopListModel.ShopData data : mData.getShops()) {
				strings.add(data.getName());
			}
		}
		CustomDialog dialog = new CustomDialog();
		dialog.setTitle("対象店舗");
		dialog.setMessageList(getActivity().getApplicationContext(), strings.size() > 0 ? strings : backupStrings);
		dialog.show(getFragmentManager(), getTag());
	}

	private void setupListeners() {
		mCouponListener = new FailOverOnLoadListener<CouponModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, CouponModel result) {
				Log.d(TAG, "mCouponListener.onLoad()");
				mData = result.getData();
				showCouponState();
			}
		};
	}
}
