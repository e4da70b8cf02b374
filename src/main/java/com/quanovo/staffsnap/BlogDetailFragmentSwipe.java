/*
 * Shows blog entries as a swipeable pager in which each page holds a title, date, shop line, like
 * toggle and HTML body in a WebView. onCreate fills the adapter from a list read from
 * ActivityBridgeData and takes paging settings from the arguments bundle. Pulling up past the last
 * page asks for the next batch, with start set to the server offset plus the number of entries
 * already loaded. One shared FailOverOnLoadListener appends each fetched batch and switches the
 * loading, body and empty groups. Each built page's ViewHolder is stored by position, so page
 * selection can sync the like button and header title, and destroyItem clears it.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BlogDetailModel;
import com.quanovo.staffsnap.model.BlogListModel;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The inner adapter reads this fragment's fields (mClient, mSetting, mFormat, mViewHolders,
 * mPosition, mTitle), so it depends on being a non-static inner class.
 */
public class BlogDetailFragmentSwipe extends EFBaseFragment {
	private static final String TAG = "BlogDetailFragment";
	
	public static final String EXTRAS_CURRENT_POSITION = "extras_current_position";
	/**
	 * Index, in the server-side list, of the first entry that was handed over. It is added to the
	 * adapter count to build the next start parameter.
	 */
	public static final String EXTRAS_POSITION_OF_START_OF_HAVING_DATA = "extras_position_of_start_of_having_data";
	public static final String EXTRAS_USE_BRIDGE_DATA_FOR_BLOGS = "extras_use_bridge_data_for_blog";
	public static final String EXTRAS_LIMIT_REQUEST = "extras_limit_request";
	public static final String EXTRAS_GET_URL = "extras_get_url";
	/**
	 * When this key is absent it defaults to true, which turns off pull-up paging.
	 */
	public static final String EXTRAS_END_OF_FILE = "extras_end_of_file";
	/**
	 * onCreate maps the mode strings below to Mode. A missing or unknown string leaves mMode null.
	 */
	public static final String EXTRA_MODE = "extra_mode";
	public static final String MODE_FOLLOWBRAND = "mode_followbrand";
	public static final String MODE_FOLLOWSHOP = "mode_followshop";
	public static final String MODE_LIKE = "mode_like";
	public static final String MODE_ALL = "mode_all";
	
	public enum Mode {
		FOLLOWBRAND, FOLLOWSHOP, LIKE, ALL
	}

	private Mode mMode;
	private AppSettingManager mSetting;
	private HttpImageCacheManager mHICM;
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private SwipeContentAdapter<ContentData> mAdapter;
	private JsonCacheManager mClient;
	private SimpleDateFormat mFormat;
	private PullToRefreshViewPager mViewPager;
	private int mPositionOfStartOfHavingData;
	private int mPosition;
	/**
	 * Holders of the pages that currently exist, keyed by adapter position. The map is null after
	 * onDestroyView, and the adapter checks for that before each use.
	 */
	private HashMap<Integer, ViewHolder> mViewHolders;
	private ViewGroup mGroupEmpty;
	private ArrayList<ContentData> mBlogs;
	private ContentData mCurrentBlogData;
	private FailOverOnLoadListener<BlogListModel> mBlogPagerListener;
	private RequestUrlUtil mRequestURL;
	private int mLimitRquest;
	private boolean mEndOfFile;
	private String mModeString;
	
	/**
	 * Position of the last selected page. It is updated in onPageSelected and starts at 0.
	 */
	public int mOffSetPosition;
	public TextView mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPositionOfStartOfHavingData = 0;
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());
		mAdapter = new SwipeContentAdapter<ContentData>(getActivity(), R.layout.pager_blog_content, mHICM);
		mFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.format_date));
		Bundle bundle = getArguments();
		if (bundle != null) {
			Log.d(TAG, "has list");
			Log.d(TAG, "blogs:" + (ActivityBridgeData.blogs != null));
			// The bridge list is copied into a fresh list because addAll keeps the reference it is
			// given. The static field is then set to null, so the handed-over list is used only
			// once.
			mBlogs = ActivityBridgeData.blogs;
			ArrayList<ContentData> blogs = new ArrayList<ContentData>(); 
			if (mBlogs != null) {
				blogs.addAll(mBlogs);
			}
			mAdapter.addAll(blogs);
			mAdapter.notifyDataSetChanged();
			ActivityBridgeData.blogs = null;
			mPositionOfStartOfHavingData = bundle.getInt(EXTRAS_POSITION_OF_START_OF_HAVING_DATA, 0);
			mPosition = bundle.getInt(EXTRAS_CURRENT_POSITION,0);
			mModeString = bundle.getString(EXTRA_MODE);
			// If the mode is null, onResume treats it like any mode other than LIKE.
			if ( MODE_FOLLOWBRAND.equals(mModeString) ) {
				mMode = Mode.FOLLOWBRAND;
			} else if ( MODE_FOLLOWSHOP.equals(mModeString) ) {
				mMode = Mode.FOLLOWSHOP;
			} else if ( MODE_ALL.equals(mModeString) ) {
				mMode = Mode.ALL;
			} else if ( MODE_LIKE.equals(mModeString) ) {
				mMode = Mode.LIKE;
			}
	        
			mRequestURL = new RequestUrlUtil();
			mRequestURL.setGetUrl(bundle.getString(EXTRAS_GET_URL));
			mLimitRquest = bundle.getInt(EXTRAS_LIMIT_REQUEST, 20);
			// With no arguments, mRequestURL stays null, which also stops pull-up paging.
			mEndOfFile = bundle.getBoolean(EXTRAS_END_OF_FILE, true);
		} else {
			Log.d(TAG, "no list");
			mPositionOfStartOfHavingData = 0;
			mCurrentBlogData = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_blog_detail_swipe, container, false);

		// init components
		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
		mTitle = (TextView) view.findViewById(R.id.header_text_title);
		
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		mViewHolders = new HashMap<Integer, ViewHolder>();
		
		mViewPager = (PullToRefreshViewPager) view.findViewById(R.id.fragment_blog_detail_viewpager);
		
		mViewPager.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ViewPager>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ViewPager> refreshView) {
				Log.d(TAG, "onPullDownToRefresh()");
				// Pull-down only closes the indicator and reloads nothing.
				mViewPager.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ViewPager> refreshView) {
				Log.d(TAG, "onPullUpToRefresh");
				// Without a request URL, or once the end of the list is reached, the indicator is
				// closed and no request is sent.
				if ( mRequestURL == null || mEndOfFile ) {
					mGroupLoading.setVisibility(View.GONE);
	        		mGroupBody.setVisibility(View.VISIBLE);
	        		mViewPager.onRefreshComplete();
				} else {
					// Example: a start offset of 40 with 20 loaded entries sends start=60 and
					// limit=mLimitRquest.
					mRequestURL.putParam("start", getCurrentStart());
					mRequestURL.putParam("limit", mLimitRquest);
					mClient.requestGet(mRequestURL.getGetUrl(), BlogListModel.class, mBlogPagerListener);
				}
			}
		});

		mViewPager.getRefreshableView().setAdapter(mAdapter);
		mViewPager
				.getRefreshableView()
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						mCurrentBlogData = mAdapter.getItemAtPosition(position);
						mPosition = position;
						if (mViewPager != null) {
							ViewHolder previous = mViewHolders.get(mOffSetPosition);
							if ( mOffSetPosition != position && previous != null ) {
							}
							mOffSetPosition = position;
							// The holder can be missing if the page has not been built yet. In
							// that case instantiateItem sets the button itself.
							ViewHolder holder = mViewHolders.get(position);
							ToggleButton button;
							if ( holder != null ) {
								button = holder.buttonLike;
								// isLike() is a nullable Boolean, and null (state unknown) shows
								// as unchecked.
								button.setChecked(mCurrentBlogData.isLike() != null ? mCurrentBlogData.isLike() : false);
								button.setEnabled(true);
							}
							// The header shows the first brand's name, or the default styling
							// title when there are no brands.
							if ( mCurrentBlogData.getBrands()  != null && mCurrentBlogData.getBrands().size() > 0 ) {
								mTitle.setText(((BrandData) mCurrentBlogData.getBrands().get(0)).getName());
							} else {
								mTitle.setText(getString(R.string.title_styling));
							}
						}
					}
				});

		// If mPosition is past the loaded entries, mCurrentBlogData stays null, but setCurrentItem
		// still runs.
		int position = mPosition;
		mCurrentBlogData = position < mAdapter.getCount() ? mAdapter.getItemAtPosition(position) : null;
		mViewPager.getRefreshableView().setCurrentItem(position);
		
		// mBlogPagerListener is only created here, and onResume runs after onCreateView, so its
		// requests always get a listener.
		setupListeners();
		

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is detached before mViewHolders is set to null so that the holders of
		// destroyed pages can still be found and cleared.
		mViewPager.getRefreshableView().setAdapter(null);
		mViewPager = null;
		mGroupBody = null;
		mGroupEmpty = null;
		mGroupLoading = null;
		mCurrentBlogData = null;
		mViewHolders = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Asks for the first batch only when nothing was handed over and the mode is not LIKE.
		// This request uses AppConfig's blog URL with a fixed limit of 20, not EXTRAS_GET_URL.
		if ( adapterIsEmpty() && Mode.LIKE != mMode) {
			String url = AppConfig.getURLBlogForGET() + "?start=" + getCurrentStart() + "&limit=20";
			mClient.requestGet(url, BlogListModel.class, mBlogPagerListener);
		} else {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
		}
	}

	// Fetches the like state when it is not known yet
	private void requestLikeInfo(final ToggleButton buttonLike, final ContentData currentBlogData) {
		// A request is made only when the like state is unknown. The button stays disabled until
		// the answer arrives.
		if ( currentBlogData.isLike() == null ) {
			buttonLike.setEnabled(false);
			String url = AppConfig.getURLBlogDetailBaseForGET() + currentBlogData.getId() + "?with=like";
			mClient.requestCachelessGet(url, BlogDetailModel.class, new FailOverOnLoadListener<BlogDetailModel>(getActivity(), mClient) {
				@Override
				public void onLoad(String url, BlogDetailModel model) {
					Log.d(TAG, "onLoad()");
					ContentData data = model.getData();
					currentBlogData.setLike(data.isLike());
					// The answer may come after the user has swiped away. The entry is always
					// updated, but the button only changes while it still shows the current entry.
					if ( currentBlogData == mCurrentBlogData ) {
						buttonLike.setEnabled(true);
						buttonLike.setChecked(data.isLike() != null ? data.isLike() : false );
					}
	    		}
	    	});
		}
	}

	private void setupListeners() {
		// The pull-up and onResume requests both use this listener. On success and on failure it
		// closes the refresh indicator and shows the empty group when no entries are loaded.
		mBlogPagerListener = new FailOverOnLoadListener<BlogListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String message,
					int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				if (mViewPager != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}
					mViewPager.onRefreshComplete();
				}
			}

			@Override
			public void onLoad(String url, BlogListModel model) {
				Log.d(TAG, "onLoad()");
				// Entries are appended in server order, so a later batch continues the current
				// list.
				for ( ContentData s : model.getData() ) {
					mAdapter.add(s);
				}
				mAdapter.notifyDataSetChanged();
				if (mViewPager != null) {
					mGroupLoading.setVisibility(View.GONE);
					mGroupBody.setVisibility(View.VISIBLE);
					if (adapterIsEmpty()) {
						mGroupEmpty.setVisibility(View.VISIBLE);
					} else {
						mGroupEmpty.setVisibility(View.GONE);
					}
					mViewPager.onRefreshComplete();
				}

			}
		};

	}

	/**
	 * Server offset of the next entry to fetch, worked in the example at the pull-up request.
	 */
	private int getCurrentStart() {
		return mPositionOfStartOfHavingData + mAdapter.getCount();

	}

	private boolean adapterIsEmpty() {
		return mAdapter.getCount() == 0;
	}
	
	/**
	 * Views of one page. clear() releases them when the page is destroyed.
	 */
	public class ViewHolder {
		public TextView textTitle;
		public TextView textDate;
		public TextView textShop;
		public WebView webView;
		public ToggleButton buttonLike;
		public ViewHolder(TextView textTitle, TextView textDate, TextView textShop, WebView webView, ToggleButton buttonLike) {
			this.textTitle = textTitle;
			this.textDate = textDate;
			this.textShop = textShop;
			this.webView = webView;
			this.buttonLike = buttonLike;
		}
		/**
		 * The WebView is stopped and destroyed, and the button's listener is removed, so nothing
		 * keeps the discarded page alive.
		 */
		public void clear() {
			textTitle = null;
			textDate = null;
			textShop = null;
			if ( webView != null ) {
				webView.stopLoading();
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			if ( buttonLike != null ) {
				buttonLike.setOnCheckedChangeListener(null);
				buttonLike = null;
			}
		}
	}

	/**
	 * Pager adapter that builds one inflated page per entry and keeps no page views of its own.
	 */
	public class SwipeContentAdapter<T> extends PagerAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<T> mList;
		private int mLayoutResource;
		private HttpImageCacheManager mHICM;

		public SwipeContentAdapter(Context context, int layoutResource, HttpImageCacheManager hicm) {
			mContext = context;
			mList = new ArrayList<T>();
			mLayoutResource = layoutResource;
			mHICM = hicm;
			mInflater = LayoutInflater.from(context);
		}

		public void add(T item) {
			mList.add(item);
		}

		public void addAll(ArrayList<T> list) {
			// Replaces the backing list with the given one instead of appending to it.
			mList = list;
		}

		public T getItemAtPosition(int position) {
			// ArrayList.get throws for a position outside 0..count-1.
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(((View) object));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			T item = mList.get(position);
			final ContentData data;
			// An item that is not a ContentData leaves data null.
			if (item instanceof ContentData) {
				data = (ContentData) item;
			} else {
				data = null;
			}

			ViewPager viewPager = (ViewPager) container;

			View rowView = mInflater.inflate(mLayoutResource, viewPager, false);
			final ToggleButton buttonLike = (ToggleButton)rowView.findViewById(R.id.detail_detail_button_like);
			buttonLike.setChecked(data.isLike() != null ? data.isLike() : false );
			buttonLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle has already flipped by the time onClick runs, so isChecked is the
					// new state. The model is updated before the request is sent.
					final boolean isChecked =  ((ToggleButton)v).isChecked();
					String id = data.getId();
					data.setLike(isChecked);
					final ContentData currentBlogData = data;
					String url = AppConfig.getURLBlogLikeBaseForPOST() + id;
					HashMap<String, String> params = new HashMap<String, String>();
					if ( isChecked ) {
						Log.d(TAG, "checked");
						params.put("like", "true");
					} else {
						Log.d(TAG, "unchecked");
						params.put("like", "false");
					}
					// On failure, both the button and the model go back to the previous state.
					mClient.requestPut(url, BaseCacheModel.class,  params, new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
						@Override
						public void onFailAccess(String url, String message,
								int httpResponseCode, boolean isPostAccess) {
							super.onFailAccess(url, message, httpResponseCode, isPostAccess);
							buttonLike.setChecked(!isChecked);
							if ( currentBlogData != null) {
								data.setLike(!isChecked);
								data.setLiked(isChecked?false:true);
							}
						}
						@Override
						public void onLoad(String url, BaseCacheModel model) {
							// Only a status of "OK" sets the need_to_refresh_styling_like flag.
							// Any other answer puts the model value back but leaves the button as
							// it is.
							if ( model != null && "OK".equals(model.getStatus())) {
								Log.d(TAG, "like updated");
								mSetting.setBoolean("need_to_refresh_styling_like", true);
							} else {
								data.setLike(isChecked?false:true);
							}
						}
					});
				}
			});
			
			final TextView textTitle = (TextView) rowView.findViewById(R.id.detail_detail_text_title);
			final TextView textDate = (TextView) rowView.findViewById(R.id.detail_detail_text_date);
			final TextView textShop = (TextView) rowView.findViewById(R.id.detail_detail_text_shop);
			final WebView webView = (WebView) rowView.findViewById(R.id.detail_detail_webview);
			
			webView.setVerticalScrollbarOverlay(true);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any link followed in the WebView opens InAppBrowzerFragment with that URL
					// and an empty title. Returning true stops the WebView from loading the link
					// itself.
					Fragment in = new InAppBrowzerFragment();
					Bundle bundle = new Bundle();
					bundle.putString("title", "");
					bundle.putString("url", url);
					in.setArguments(bundle);
					((EFBaseActivity)getActivity()).showFragment(in);
					return true;
				}
			});
			
			if (data != null) {
				String title = data.getTitle();
				if (title != null && !"".equals(title)) {
					textTitle.setText(title);
				}
				Date d = data.getPublicAtInDate();
				if ( d != null) {
					// Example: a date formatted as given by R.string.format_date is shown with "
					// UP" added at the end.
					String date = mFormat.format(d) + " UP";
					textDate.setText(date);
				}
				ArrayList<ShopListModel.ShopData> shops = data.getShops();
				// The first shop's name is used when there is one. Otherwise the properties text
				// is used, and the line is hidden if that is empty too.
				if (shops != null && shops.size() > 0 && shops.get(0).getName() != null) {
					textShop.setText(shops.get(0).getName());
					textShop.setVisibility(View.VISIBLE);
				} else {
					if (data.getProperties() != null && !"".equals(data.getProperties())) {
						textShop.setText(data.getProperties());
						textShop.setVisibility(View.VISIBLE);
					} else {
						textShop.setVisibility(View.GONE);
					}
				}
				
				String html = data.getContent();
				String headers = mSetting
						.getString("pref_wrapper_header");
				String footers = mSetting
						.getString("pref_wrapper_footer");
				// The body is wrapped in the stored header and footer when they exist. An empty
				// body leaves the WebView blank.
				if (html != null && !"".equals(html)) {
					if ( headers != null ) {
						html = headers + html;
					}
					if ( footers != null ) {
						html = html + footers;
					}
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			} 

			ViewHolder holder = new ViewHolder(textTitle, textDate, textShop, webView, buttonLike);
			if ( mViewHolders != null ) {
				mViewHolders.put(position, holder);
			}
			// The header is also set when the page at the start position is built, not only when a
			// page is selected.
			if ( mPosition == position && data != null ) {
				if ( data.getBrands()  != null && data.getBrands().size() > 0 ) {
					mTitle.setText(((BrandData) data.getBrands().get(0)).getName());
				} else {
					mTitle.setText(getString(R.string.title_styling));
				}
			}

			// Index 0 is used because the pager does not depend on the order of its child views.
			viewPager.addView(rowView, 0);
			
			// reload the like state each time a page is created
			requestLikeInfo(buttonLike ,data);

			return rowView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes and clears this position's holder so that the map only holds pages that
			// exist.
			container.removeView((View) object);
			if ( mViewHolders != null ) {
				ViewHolder holder = mViewHolders.remove(position);
				if ( holder != null ) {
					holder.clear();
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false, so the key event is never consumed here.
		return false;
	}


}
