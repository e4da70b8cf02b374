/*
 * Shows one blog post: a header title, date, shop line, an HTML body in a WebView and a like
 * toggle. onCreate requires a blog id in the arguments and takes any ContentData a caller left in
 * ActivityBridgeData. onResume then either calls showDetail on that data or requests the detail
 * with mBlogDetailListener, whose onLoad stores the model and calls showDetail. showDetail fills
 * the views, sets the like toggle from RequestPoolManager, marks the post as seen in
 * NewStatusManager and swaps the loading group for the body.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.libv2.view.ObservableScrollView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BlogDetailModel;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ブログの詳細
 * 
 */
public class BlogDetailFragment extends EFBaseFragment {

	private static final String TAG = "BlogDetailActivity";

	/**
	 * Built in onCreate from the R.string.format_date pattern and used only by showDetail for the
	 * publish date.
	 */
	private SimpleDateFormat mFormat;
	private NewStatusManager mNewMan;

	private HttpImageCacheManager mHICM;
	/**
	 * Set either from ActivityBridgeData in onCreate or from the loaded model in onLoad.
	 * showDetail reads it without a null check, so it must be set before that method runs.
	 */
	private ContentData mBlogData;
	private String mBlogId;
	private TextView mTextTitle;
	private TextView mTextDate;
	private TextView mTextHeaderTitle;
	private TextView mTextShop;

	/**
	 * onResume shows mGroupLoading and hides mGroupBody; showDetail reverses both.
	 */
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;

	private ToggleButton mIButtonLiked;

	private WebView mWebView;
	private ObservableScrollView mScrollView;
	/**
	 * Last vertical scroll offset. The field outlives onCreateView, so after a new page load the
	 * post can return to where the reader was.
	 */
	private int mScrollY;

	/**
	 * ブログID
	 */
	public static final String EXTRAS_ID = "extras_id";

	/**
	 * コンテント表示中か否かのフラグ
	 */
	private final boolean mIsShowingContent = false;

	private AppSettingManager mSetting;

	private FailOverOnLoadListener<BlogDetailModel> mBlogDetailListener;

	private JsonCacheManager mClient;

	/**
	 * Built once in onCreate, so the early request and the request in onResume use the same URL.
	 */
	private RequestUrlUtil mRequestURL;

	/**
	 * Queues like requests and answers isFollow in showDetail.
	 */
	private RequestPoolManager mRPM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mClient = JsonCacheManagerBuilder.build(getActivity()
				.getApplicationContext());

		mHICM = new HttpImageCacheManager(getActivity()
				.getApplicationContext());

		mSetting = new AppSettingManager((getActivity()
				.getApplicationContext()));

		// Created with the same mClient used for the detail requests.
		mRPM = RequestPoolManager.getInstance(
				getActivity().getApplicationContext(), mClient);

		// 新着扱いの期間は14日
		mNewMan = new NewStatusManager(getActivity(),
				"pref_new_blog_manager",
				1209600000L);

		mFormat = new SimpleDateFormat(getActivity().getResources().getString(
				R.string.format_date));

		// Take the handed-over model and clear the static slot at once, so a later screen does not
		// pick up this post.
		mBlogData = ActivityBridgeData.contentData;
		ActivityBridgeData.contentData = null;

		Bundle bundle = getArguments();
		// A missing arguments bundle or a missing EXTRAS_ID both stop creation with a
		// RuntimeException.
		if (bundle == null) {
			throw new RuntimeException("need EXTRAS_ID");
		}

		mBlogId = bundle.getString(EXTRAS_ID);
		if (mBlogId == null) {
			throw new RuntimeException("need EXTRAS_ID");
		}

		mRequestURL = new RequestUrlUtil();
		// The URL is the detail base with the blog id appended directly, plus the like and with
		// parameters.
		mRequestURL.setUrl(AppConfig.getURLBlogDetailBaseForGET()+mBlogId);
		mRequestURL.putParam("like", "true");
		mRequestURL.putParam("with", "like");

		if (mBlogData != null) {
			// 先にリクエストだけ行う（結果は使わない）
			mClient.requestCachelessGet(
					mRequestURL.getGetUrl(),
					BlogDetailModel.class, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching, because the fragment manager attaches the returned view
		// itself.
		View v = inflater.inflate(R.layout.fragment_blog_detail, container, false);

		v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
		  v.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
		  mTextHeaderTitle = (TextView) v.findViewById(R.id.header_text_title);
		  mTextHeaderTitle.setVisibility(View.VISIBLE);

		mGroupLoading = (ViewGroup) v.findViewById(R.id.group_loading);
		mGroupBody = (ViewGroup) v.findViewById(R.id.group_body);

		v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		v.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		mTextTitle = (TextView) v
				.findViewById(R.id.fragment_blog_detail_text_title);
		mIButtonLiked = (ToggleButton) v
				.findViewById(R.id.fragment_blog_detail_button_like);
		mIButtonLiked.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The toggle has already flipped, so isChecked is the new state. That state goes
				// into mBlogData, is queued as a PUT of type "blog_like" for this id, and
				// NEED_TO_REFRESH_BLOG_LIKE is raised.
				boolean flg = ((ToggleButton)view).isChecked();
				mBlogData.setLike(flg);
				//フォロー処理

				mRPM.addRquestFollow(AppConfig.getURLBlogLikeBaseForPOST(),
						mBlogId, "PUT", "like", flg, "blog_like");
				mSetting.setBoolean(AppCostomizedConfig.NEED_TO_REFRESH_BLOG_LIKE,
						true);

			}
		});

		mTextDate = (TextView) v
				.findViewById(R.id.fragment_blog_detail_text_date);
		mTextShop = (TextView) v
				.findViewById(R.id.fragment_blog_detail_text_shop);

		mScrollView = (ObservableScrollView)v
				.findViewById(R.id.fragment_blog_detail_scrollview);
		mWebView = (WebView)v
				.findViewById(R.id.fragment_blog_detail_webview);
		//スクロールバーを線としてしかみえないようにする
		mWebView.setVerticalScrollbarOverlay(true);
		//背景がデフォでグレーなのを透過に変更
		mWebView.setBackgroundColor(0);
		WebSettings ws = mWebView.getSettings();
		// JavaScript is enabled for the post body HTML.
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	Fragment f = new InAppBrowzerFragment();
		    	Bundle b = new Bundle();
		    	b.putString("title", "");
		    	b.putString("url", url);
		    	f.setArguments(b);
		    	((EFBaseActivity)getActivity()).showFragment(f);
		        return true;
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		     super.onPageFinished(view, url);
		     // Waits 500 ms after the page finishes, then restores a positive mScrollY. Only after
		     // that does it attach the listener, so offsets are recorded from that point on.
		     new Handler().postDelayed(new Runnable() {
		      @Override
		      public void run() {
		       if (mScrollY > 0) {
		    	   mScrollView.scrollTo(0, mScrollY);
		       }
		       mScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
					@Override
					public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
							int oldy) {
						mScrollY = y;
					}
				});
		      }
		     }, 500);
		    }
		});

		// The listener is created here, before onResume passes it to the request.
		setupListeners();

		return v;
	}

	/**
	 * Hides the tab menu while the post is visible. onStop shows it again, so these two stay
	 * paired.
	 */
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

		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody.setVisibility(View.GONE);

		// Once a load has stored mBlogData, later resumes redraw from memory without a new
		// request.
		if (mBlogData == null) {
			// まず取得
			mClient.requestCachelessGet(
					mRequestURL.getGetUrl(),
					BlogDetailModel.class, mBlogDetailListener);
		} else {
			// 直接渡されたモデルを表示
			showDetail();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private void setupListeners() {
		mBlogDetailListener = new FailOverOnLoadListener<BlogDetailModel>(
				this.getActivity(), mClient) {
			@Override
			public void onLoad(String url, BlogDetailModel model) {
				Log.d(TAG, "mBlogDetailListener onLoad()");

				// Replaces mBlogData with the loaded data, which also makes later onResume calls
				// skip the request.
				mBlogData = model.getData();

				showDetail();
			}
		};
	}

	private void showDetail() {
		String title = mBlogData.getTitle();
		// A null or empty title leaves whatever text the layout already holds.
		if (title != null && !"".equals(title)) {
			mTextTitle.setText(title);
		}
		Date d = mBlogData.getPublicAtInDate();
		if (d != null) {
			String date = mFormat.format(d);
			mTextDate.setText(date);
		}
		List<BrandData> bds = mBlogData.getBrands();
		// The header shows the first brand's name, or R.string.title_blog when there is no named
		// first brand.
		if (bds != null && bds.size() > 0 && bds.get(0).getName() != null) {
			mTextHeaderTitle.setText(bds.get(0).getName());
		} else {
			mTextHeaderTitle.setText(getString(R.string.title_blog));
		}

		ArrayList<ShopListModel.ShopData> shop = mBlogData.getShops();
		// The shop line tries the first shop's name, then the properties string, and hides itself
		// when both are missing.
		if (shop != null && shop.size() > 0 && shop.get(0).getName() != null) {
			mTextShop.setText(shop.get(0).getName());
			mTextShop.setVisibility(View.VISIBLE);
		} else {
			if(mBlogData.getProperties() != null && !"".equals(mBlogData.getProperties())) {
				mTextShop.setText(mBlogData.getProperties());
				mTextShop.setVisibility(View.VISIBLE);
			} else {
				mTextShop.setVisibility(View.GONE);
			}
		}

		String html = mBlogData.getContent();
		String header = mSetting.getString("pref_wrapper_header_for_blog");
		String footer = mSetting.getString("pref_wrapper_footer_for_blog");
		// The stored header and footer strings wrap the body only when each is non-null. A null or
		// empty body loads nothing into the WebView.
		if (html != null && !"".equals(html)) {
			if( header != null) html = header + html;
			if( footer != null) html = html + footer;
			mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}

		boolean likeFromProfile = false;
		// A null like flag counts as false. mRPM.isFollow then decides the toggle state from the
		// id and that default.
		if (mBlogData.isLike() != null) {
			likeFromProfile = mBlogData.isLike().booleanValue();
		}
		boolean isFollow = mRPM.isFollow(mBlogData.getId(), likeFromProfile);

		mIButtonLiked.setChecked(isFollow);

		// Marks this blog id as consumed in the new-status store.
		mNewMan.consume(mBlogId);

		mGroupLoading.setVisibility(View.GONE);
		mGroupBody.setVisibility(View.VISIBLE);
	}

}
