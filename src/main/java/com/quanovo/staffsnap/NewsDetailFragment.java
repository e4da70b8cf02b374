/*
 * Shows one news item: its title, publish date, first image, HTML body in a WebView and, for brand
 * news, the shops it targets. onCreate reads the required id and optional title, takes any item
 * handed over through ActivityBridgeData and builds the detail URL. Each onResume shows the
 * loading group, then either fetches the detail with mNewsDetailListener or renders the
 * handed-over item at once. Both paths end in showDetail, which fills the views, marks the item
 * consumed in NewStatusManager and swaps loading for body. The scroll offset is kept in mScrollY
 * and reapplied after the WebView finishes a page.
 */
package com.quanovo.staffsnap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.libv2.view.ObservableScrollView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.Belonging_to;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.HTMLWrapperModel;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.NewsDetailModel;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsDetailFragment extends EFBaseFragment {

	/**
	 * Item being shown, set in onCreate from the bridge or by the detail response; while null,
	 * onResume must fetch it.
	 */
	private ContentData mNewsData;
	/**
	 * Survives view recreation while this fragment instance lives, so returning to the screen
	 * reopens at the same offset once the page has loaded.
	 */
	private int mScrollY; // for ScrollView

	private TextView mTextTitle;
	private ImageView mImageView;
	private TextView mTextDate;
	private WebView mWebView;
	private TextView mTextShopList;
	private ImageButton mButtonShopList;

	private FailOverOnLoadListener<BaseCacheModel> mNewsLikeListener;
	private FailOverOnLoadListener<NewsDetailModel> mNewsDetailListener;
	private FailOverOnLoadListener<HTMLWrapperModel> mHTMLWrapperListener;

	private JsonCacheManager mClient;

	private HttpImageCacheManager mHICM;

	private SimpleDateFormat mFormat;

	private String mNewsId;
	private String mTitle;

	public static final String EXTRA_ID = "extra_id";
	public static final String EXTRA_TITLE = "extra_title";

	private static final String TAG = "NewsDetailActivity";

	private ViewGroup mGroupLoading, mGroupBody;
	private NewStatusManager mNewMan;

	private AppSettingManager mSetting;

	private TopActivity mTopActivity;

	private RequestUrlUtil mRequestURL;

	private ObservableScrollView mScrollView;

	private final boolean mIsShowingContent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes TopActivity hosts this fragment; any other host makes it throw
		// ClassCastException.
		mTopActivity = (TopActivity) getActivity();

		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());

		// news stay "new" for two days
		mNewMan = new NewStatusManager(getActivity(), "pref_new_news_manager", 172800000L);

		// The pattern comes from resources and uses the default locale; it formats the publish
		// date in showDetail.
		mFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.format_date));

		Bundle bundle = getArguments();
		// Missing arguments and a missing id both fail fast, because the request URL is built from
		// the id.
		if (bundle == null) {
			throw new RuntimeException("need EXTRA_ID");
		}
		mNewsId = bundle.getString(EXTRA_ID);
		if (mNewsId == null) {
			throw new RuntimeException("need EXTRA_ID");
		}
		mTitle = bundle.getString(EXTRA_TITLE);
		// The static slot is cleared right after reading, so a later fragment cannot pick up this
		// item by mistake.
		mNewsData = ActivityBridgeData.contentData;
		ActivityBridgeData.contentData = null;

		mRequestURL = new RequestUrlUtil();
		// The id is appended to the base as is, so base ".../news/" and id "42" give
		// ".../news/42".
		mRequestURL.setUrl(AppConfig.getURLNewsDetailBaseForGET() + mNewsId);

		if (mNewsData != null) {
			// With a handed-over item a cacheless GET is still sent, but with no listener; the
			// screen renders from the handed-over data, not from this response.
			mClient.requestCachelessGet(mRequestURL.getGetUrl(), NewsDetailModel.class, null);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View result = inflater.inflate(R.layout.fragment_news_detail, container, false);

		// ++ header
		result.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
		result.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);

		ImageView logo = (ImageView) result.findViewById(R.id.header_image_info);
		logo.setVisibility(View.VISIBLE);
		logo.setImageResource(R.drawable.head_news);
		// -- header

		mGroupLoading = (ViewGroup) result.findViewById(R.id.group_loading);
		mGroupBody = (ViewGroup) result.findViewById(R.id.group_body);

		// The header keeps its layout text unless a non-empty title was passed.
		if (mTitle != null && !"".equals(mTitle)) {
			((TextView) result.findViewById(R.id.header_text_title)).setText(mTitle);
		}

		result.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((EFBaseActivity) getActivity()).sideMenuOpen(v);
			}

		});

		result.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back pops this fragment off the back stack rather than finishing the activity.
				getActivity().getSupportFragmentManager().popBackStack();
			}

		});

		mTextTitle = (TextView) result.findViewById(R.id.fragment_news_detail_text_title);
		mImageView = (ImageView) result.findViewById(R.id.fragment_news_detail_image_thrumb);
		mTextDate = (TextView) result.findViewById(R.id.fragment_news_detail_text_date);

		mScrollView = (ObservableScrollView) result.findViewById(R.id.fragment_news_detail_scrollview);

		mWebView = (WebView) result.findViewById(R.id.fragment_news_detail_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		// Colour 0 is fully transparent, so the layout behind the article shows through.
		mWebView.setBackgroundColor(0);
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// open links in the in-app browser
				Fragment fragment = new InAppBrowzerFragment();
				Bundle args = new Bundle();
				args.putString("title", "");
				args.putString("url", url);
				fragment.setArguments(args);
				((EFBaseActivity) getActivity()).showFragment(fragment);
				// Returning true stops the WebView navigating; every tapped link opens in
				// InAppBrowzerFragment with an empty title.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The 500 ms delay lets the page lay out before scrolling. The listener is
				// attached only after the restore, so mScrollY keeps its saved value until then.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// restore the previous scroll position, then keep tracking it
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

		mTextShopList = (TextView) result.findViewById(R.id.fragment_news_detail_text_shop_list);
		mButtonShopList = (ImageButton) result.findViewById(R.id.fragment_news_detail_button_shop_list);
		mButtonShopList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap before any data arrives does nothing.
				if (mNewsData == null) {
					return;
				}

				ArrayList<String> strings = new ArrayList<String>();
				ArrayList<String> backupStrings = new ArrayList<String>();

				// Belonging entries win over the shops list. A "shop" entry goes to the main list,
				// a "brand" entry to the fallback as its name plus 全店 (all stores), so one brand
				// "A" and no shops yields "A全店".
				if (mNewsData.getBelonging_to() != null && mNewsData.getBelonging_to().size() > 0) {
					// belonging
					for (Belonging_to data : mNewsData.getBelonging_to()) {
						if ("shop".equals(data.getResource())) {
							strings.add(data.getName());
						} else if ("brand".equals(data.getResource())) {
							backupStrings.add(data.getName() + "全店");
						}
					}
				} else {
					// shops
					for (ShopListModel.ShopData data : mNewsData.getShops()) {
						strings.add(data.getName());
					}
				}

				CustomDialog dialog = new CustomDialog();
				dialog.setTitle("対象店舗");
				// The fallback brand-wide lines show only when no shop entry was found.
				if (strings.size() > 0) {
					dialog.setMessageList(getActivity().getApplicationContext(), strings);
				} else {
					dialog.setMessageList(getActivity().getApplicationContext(), backupStrings);
				}
				dialog.show(getFragmentManager(), getTag());
			}

		});

		setupListeners();

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Hides the tab menu while this screen is visible; onStop shows it again, so the two stay
		// paired.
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

		// Every resume starts from the loading state, even with data in hand; showDetail reverses
		// it.
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody.setVisibility(View.GONE);

		if (mNewsData == null) {
			// After the first response sets mNewsData, later resumes render from memory without
			// another request.
			mClient.requestGet(mRequestURL.getGetUrl(), NewsDetailModel.class, mNewsDetailListener);
		} else {
			showDetail();
		}
	}

	private void setupListeners() {
		mNewsLikeListener = new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, BaseCacheModel model) {
				Log.d(TAG, "mNewsLikeListener onLoad()");
			}
		};

		mNewsDetailListener = new FailOverOnLoadListener<NewsDetailModel>(getActivity(), mClient) {

			@Override
			public void onLoad(String url, NewsDetailModel model) {
				Log.d(TAG, "mNewsDetailListener onLoad()");
				// The data is stored before rendering, so later resumes and the shop button see
				// it.
				mNewsData = model.getData();
				showDetail();
			}
		};

	}

	private void showDetail() {
		// The shop section appears only when the title is exactly "Brand News". With belonging
		// entries or shops, the button opens the list; otherwise the text shows the first brand
		// plus 全店, or just 全店 when there is no brand.
		if ("Brand News".equals(mTitle)) {
			// show text shop
			if ((mNewsData.getBelonging_to() != null && mNewsData.getBelonging_to().size() > 0)
					|| (mNewsData.getShops() != null && mNewsData.getShops().size() > 0)) {
				mTextShopList.setVisibility(View.VISIBLE);
				mButtonShopList.setVisibility(View.VISIBLE);
				mButtonShopList.setEnabled(true);
			} else {
				mTextShopList.setVisibility(View.VISIBLE);
				mButtonShopList.setVisibility(View.GONE);
				mButtonShopList.setEnabled(false);
				ArrayList<BrandData> brands = mNewsData.getBrands();
				if (brands != null && brands.size() > 0) {
					mTextShopList.setText("対象店舗：" + brands.get(0).getName() + "全店");
				} else {
					mTextShopList.setText("対象店舗：全店");
				}
			}
		} else {
			// not show text shop
			mTextShopList.setVisibility(View.INVISIBLE);
			mButtonShopList.setVisibility(View.INVISIBLE);
			mButtonShopList.setEnabled(false);
		}
		// An empty or null title leaves the view's current text.
		String title = mNewsData.getTitle();
		if (title != null && !"".equals(title)) {
			mTextTitle.setText(title);
		}
		Date publicat = mNewsData.getPublicAtInDate();
		if (publicat != null) {
			String date = mFormat.format(publicat);
			mTextDate.setText(date);
		}
		// image
		ArrayList<ImageData> images = mNewsData.getImages();
		// Only the first image is used, and only when it has a URL.
		if (images != null && images.size() > 0 && images.get(0).getUrl() != null) {
			String thrumb = images.get(0).getUrl();
			// The URL is rewritten by S3ImageUrl before it is requested.
			thrumb = S3ImageUrl.changeToDefaultImage(thrumb);
			mHICM.request(thrumb, mImageView, R.anim.image_faidin, new HttpImageCacheManager.OnLoadImageListener() {

				@Override
				public boolean onLoadImage(Bitmap bitmap, boolean cahes, String url, ImageView view, View progress,
						Animation fadein) {
					if (bitmap != null) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						// An 800x400 bitmap gives a ratio of 2.0, which InBoxImageView uses to
						// size its box to the image's shape.
						float ratio = (float) width / (float) height;
						if (view != null) {
							((InBoxImageView) view).setWidthDivHeightRatio(ratio);
							view.setImageBitmap(bitmap);
						}
					} else {
						// When no bitmap is delivered, the image view is hidden.
						view.setVisibility(View.GONE);
					}
					return true;
				}

				@Override
				public boolean onFailDownload(String url, ImageView view, View progress, Animation fadein) {
					return false;
				}
			});
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}
		// content
		String html = mNewsData.getContent();

		// The stored header and footer wrap the body, each only when present, so content
		// "<p>x</p>" with both set becomes header + "<p>x</p>" + footer.
		String header = mSetting.getString("pref_wrapper_header");
		String footer = mSetting.getString("pref_wrapper_footer");


		if (html != null && !"".equals(html)) {
			if (header != null) {
				html = header + html;
			}

			if (footer != null) {
				html = html + footer;
			}

			// Empty content loads nothing, so onPageFinished does not run and no scroll restore
			// happens.
			mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}

		// The item is marked read before the tab badge is updated with the remaining new count.
		mNewMan.consume(mNewsId);
		if (mTopActivity != null) {
			mTopActivity.setTabMenuNewCount("pref_new_news_manager", mNewMan.count());
		}

		// The body is revealed only after all views are filled.
		mGroupLoading.setVisibility(View.GONE);
		mGroupBody.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event unhandled here.
		return false;
	}

}
