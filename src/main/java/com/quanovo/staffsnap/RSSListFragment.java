/*
 * Shows an RSS feed as a pull-to-refresh list and opens a detail fragment when a row is tapped.
 * onCreate reads the fragment arguments, builds the request URLs and creates the adapter, and
 * onCreateView wires the list and builds the load listeners. Loading starts from onResume or a
 * pull-down through requestListData. Outside article mode it first fetches a profile channel,
 * indexes its entries by the first path segment of each link, then fetches the main feed.
 * showRSSList turns the feed entries into RSSItems, applies the matching creator data and adds
 * them to the adapter. The flags mLoading, mPullToRefresh and mEndOfFile are shared across these
 * steps and decide which groups and footer are visible.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.model.BaseRSSModel;
import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.model.RSSElementModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.RSSAdapter;
import com.quanovo.staffsnap.model.RSSItem;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RSSListFragment extends EFBaseFragment {
	
	private static final String TAG = "RSSListFragment";
	
	/**
	 * Argument keys read in onCreate; a missing title or show flag falls back to the field
	 * defaults.
	 */
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_SHOW_TITLE = "extra_show_title";
	public static final String EXTRA_SHOW_MENU = "extra_show_menu";
	public static final String EXTRA_RSS_URL = "extra_rss_url";
	public static final String EXTRAS_ARTICLE = "article";
	public static final String EXTRAS_CREATOR = "creator";
	
	private NewStatusManager mNewMan;
	
	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
	
	private String mTitle;
	private String mCreator;
	private boolean mArticle = false;
	private String mRSSurl;
	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	private boolean mEnableRefreash = true;
	private int mLimitRquest;

	private RequestUrlUtil mRequestURL = null;//記事用取得アドレス
	private RequestUrlUtil mRequestURLSecond = null;//アカウント用取得アドレス
	
	private PullToRefreshListView mList;
	private RSSAdapter mAdapter;
	private int mPositionOfStartOfHavingData;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private ViewGroup mGroupLoading;
	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;
	
	/**
	 * mLoading is set in requestListData and cleared only in showRSSL ist, so it blocks
	 * overlapping requests from resume, pull-down and scroll. mPullToRefresh makes the next result
	 * replace the list instead of adding to it.
	 */
	private boolean mPullToRefresh;	
	private boolean mLoading;
	private boolean mEndOfFile;
	private boolean mOnceRequest;
	
	private FailOverOnLoadListener<BaseRSSModel>  mRssListAtFirstListener ;//最初に起動されるリスナー
	private FailOverOnLoadListener<BaseRSSModel>  mRssListAtSecondListener ;//2つ目に起動されるリスナー
	
	private HashMap<String, RSSElementModel> mCreators;//コンテンツ作成者の情報
	
	/**
	 * Lets the adapter ask whether a content id is still new. It is only called after onCreate has
	 * assigned mNewMan, because the adapter is built after it.
	 */
	private final RSSAdapter.NewStatusHandler mNewStatusHandler = new RSSAdapter.NewStatusHandler() {
		@Override
		public boolean isNew(String contentId) {
			return mNewMan.isNew(contentId);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 各マネージャ初期化
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());
		
		// Without arguments the title, URL and creator stay null and the show flags keep their
		// default of true.
		Bundle bundle = getArguments();
		if (bundle != null) {
			// タイトル表示有無の初期値
			mEnableTitle = bundle.getBoolean(EXTRA_SHOW_TITLE, true);
			// タブメニュー有無の初期値
			mEnableMenu = bundle.getBoolean(EXTRA_SHOW_MENU, true);
			// 表示タイトル初期値 
			mTitle = bundle.getString(EXTRA_TITLE);
			//RSSURLの初期値
			mRSSurl = bundle.getString(EXTRA_RSS_URL);
			//RSSの項目をクリックしたか否か
			mArticle = bundle.getBoolean(EXTRAS_ARTICLE,false);
			//クリエイター名(コンテンツ一覧用)
			mCreator = bundle.getString(EXTRAS_CREATOR);
		}
		
		if(!mArticle){//記事のクリックでなければ
			mRequestURL = new RequestUrlUtil();
			mRequestURL.setUrl(mRSSurl);
			
			//アカウントのクリックでは２回起動される
			mRequestURLSecond = new RequestUrlUtil();
			mRequestURLSecond.setUrl("http://www.shoplog.example/profile/xml/channel.xml");//2つ目のURL
			// Both branches set mOnceRequest to true, so the scroll listener's paging condition
			// fails and the footer spinner stays hidden.
			mOnceRequest = true;
		}else{//記事からならば
			mRequestURL = new RequestUrlUtil();
			mRequestURL.setUrl(mRSSurl);//項目をクリックしてきたURL
			// In article mode there is no second URL; requestListData only dereferences
			// mRequestURLSecond when mArticle is false.
			mRequestURLSecond = null;
			mOnceRequest = true;
		}
		
		// 新着マネージャ(2日保持)
		mNewMan = new NewStatusManager(getActivity(), "pref_new_news_manager", 172800000L);//2日(24h*60m*60s*1000*2)
		// リストアダプタ
		mAdapter = new RSSAdapter(getActivity(), R.layout.list_row_rss, mHICM, mNewStatusHandler, mRSSurl);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_news_list, container, false);
		
		mGroupLoading = (ViewGroup) v.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) v.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		// 何にも無いときに表示するグループ
		mGroupEmpty = (ViewGroup) v.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);
		// タイトルバーの表示を決めます
		if (mEnableTitle) {
			v.findViewById(R.id.group_title).setVisibility(View.VISIBLE);		
			} else {
			v.findViewById(R.id.group_title).setVisibility(View.GONE);		
		}
		// タイトルテキスト
		if(mTitle != null) {
			TextView title = (TextView) v.findViewById(R.id.header_text_title);
			title.setText(mTitle);
		}
				
		// バックボタン表示制御
		if (mEnableMenu) {
			// With the tab menu shown, the back button is INVISIBLE rather than GONE, so it still
			// takes up its place in the header.
			v.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
		} else {
			v.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}

		mList = (PullToRefreshListView) v.findViewById(R.id.fragment_news_list_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		
		{
			// フッタ挿入 
			View footer = inflater.inflate(R.layout.list_footer, null);
			// The footer is added as non-selectable, so taps on it never reach onItemClick and its
			// cast to RSSItem.
			mList.getRefreshableView().addFooterView(footer, null, false);
			mFooterLoading = (ViewGroup) footer.findViewById(R.id.list_footer_loading);
			mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE : View.VISIBLE);
			mFooterBottom = (ViewGroup) footer.findViewById(R.id.list_footer_bottom);
			mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);
		}

		if (mEnableRefreash) {
			// 引っ張って更新
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					
					// If a load is already running, the pull is ended at once so the refresh
					// indicator does not spin with no request behind it.
					if (!mLoading) {
						// Set before the request so that showRSSList clears the adapter and
						// replaces the rows instead of appending.
						mPullToRefresh = true;
						requestListData();
					} else {
						mList.onRefreshComplete();
					}
					
				}
				
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					//no-op
				}
			});
		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);
		}

		// 下端判定
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (!adapterIsEmpty() && totalItemCount > 0) {
					// This is true when the last row is on screen. For example, with
					// firstVisibleItem 5, 10 visible and 15 in total, 5 + 10 == 15.
					if (totalItemCount == firstVisibleItem + visibleItemCount) {
						if (!mOnceRequest && !mLoading && !mEndOfFile) {
							requestListData();
						}
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {//スクロールの状態
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://スクロールが発生していない状態
					if (mEnableMenu) {
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://指でスクロール中
					if (mEnableMenu) {
					
					}
					break;
				}
			}

			
		});

		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition goes through the ListView, so the position is resolved against
				// its wrapped adapter, including any header rows.
				RSSItem item = (RSSItem) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);
				
				// Marks the tapped item as read in the new-status manager, so the adapter stops
				// showing it as new.
				mNewMan.consume(item.getId());
				if(mArticle){
					// In article mode the whole item is also handed over through the static
					// ActivityBridgeData field, next to the bundle arguments.
					ActivityBridgeData.rssItem = item;
				}
				
				Fragment f = new RSSDetailFragment();
				Bundle args = new Bundle();
				args.putString("extras_title", mTitle);
				args.putBoolean("article", mArticle);
				args.putString("extras_rss_url", item.getUrl());
				args.putString("link", item.getLink());
				args.putString("creator", item.getCreator());
				f.setArguments(args);
				
				((EFBaseActivity) getActivity()).showFragment(f);
			}
		});
		mList.setAdapter(mAdapter);
		// The listeners are built here, after the view exists. requestListData uses them, and it
		// is first called from onResume or a pull-down, which both come after this.
		setupListeners();
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The adapter lives as long as the fragment, so detaching it and the listeners stops it
		// from holding on to the destroyed views.
		mList.getRefreshableView().setAdapter(null);
		mList.setAdapter(null);
		mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mList.setOnScrollListener(null);
		mList.setOnItemClickListener(null);
		// A response that arrives after this point sees mList as null, so showRSSList skips every
		// view update.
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
		// When the tab menu is turned off, it is hidden while this fragment is started and shown
		// again in onStop, so the two calls always come in pairs.
		if (!mEnableMenu && getActivity()!= null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu && getActivity()!= null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// When the view is recreated, for example when returning from the back stack, the adapter
		// kept from onCreate still has its rows. The list is then shown at once without loading
		// again.
		if (adapterIsEmpty() || mPullToRefresh ) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}
		
		if (adapterIsEmpty() && !mLoading) {
			requestListData();
		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void requestListData() {
		
		
		
		// Any earlier end-of-feed state is cleared before the new request, and a failure sets it
		// again.
		mLoading = true;
		mEndOfFile = false;
		if(!mArticle){//記事以外ならばまずアカウント情報を取得
			// Outside article mode only the profile channel is requested here. Its listener then
			// requests the main feed, so the creator map is ready before any item is built.
			mClient.requestGet(mRequestURLSecond.getGetUrl(), BaseRSSModel.class, mRssListAtSecondListener);
			
		}else{//記事からならば
			
			mClient.requestGet(mRequestURL.getGetUrl(), BaseRSSModel.class, mRssListAtFirstListener);
		}
		
		
	}
	
	private void setupListeners() {

		mRssListAtFirstListener = new FailOverOnLoadListener<BaseRSSModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, BaseRSSModel data) {
				// Failures in either listener end in showRSSList(null), which clears mLoading and
				// shows the empty group if the adapter has no rows.
				ArrayList<RSSElementModel> rssItems = data.getData();
				showRSSList(rssItems);
			}
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				mEndOfFile = true;
				showRSSList(null);
			}
		};
		
		
		
		mRssListAtSecondListener = new FailOverOnLoadListener<BaseRSSModel>(getActivity(), mClient) {//　URLを元にその項目に関する情報を取得
			@Override
			public void onLoad(String url, BaseRSSModel data) {
				// The map is rebuilt on every profile load. Entries with the same first path
				// segment overwrite each other, and links that fail to parse all land under the
				// null key.
				mCreators = new HashMap<String, RSSElementModel>();
				List<RSSElementModel> items = data.getItems();
				for (RSSElementModel e : items) {
					String key = null;
					String link = e.getElementValue("link"); 
					key = getCreatorPathName(link);
					mCreators.put(key, e);
				}
				
				// The main feed is chained only after a successful profile load. If the profile
				// load fails, the main feed is not requested.
				mClient.requestGet(mRequestURL.getGetUrl(), BaseRSSModel.class, mRssListAtFirstListener);
			}
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);
				mEndOfFile = true;
				showRSSList(null);
			}
		};

	}
	

	private void showRSSList(ArrayList<RSSElementModel> rssItems) {
		if ( rssItems != null ) {
			// Clearing happens only when data has actually arrived, so a failed refresh keeps the
			// old rows on screen.
			if ( mPullToRefresh ) {
				mEndOfFile = false;
				mAdapter.clear();
				
			}

			ArrayList<NewIconShowable> added = new ArrayList<NewIconShowable>();
			boolean appended = false;
			for (RSSElementModel model : rssItems ) {//RSSのそれぞれの要素でLoop
				RSSItem item = new RSSItem(model, mRSSurl);
				updateCreator(item);//作成物の作者を更新
				mAdapter.add(item);
				added.add(item);
				appended = true;
			}
			
			//記事取得時はOnceRequestに入れる
			if ( appended && !mOnceRequest){
				// Paging only continues when mOnceRequest is false and the page held at least
				// mLimitRquest items. An empty page or a one-shot request always marks the end of
				// the feed.
				if(mLimitRquest>rssItems.size()){
					mEndOfFile = true;
				}
			}else{
				mEndOfFile = true;
			}
			
			// The newly added items go to the new-status manager, which is what the adapter's
			// isNew handler asks.
			mNewMan.registAll(added);
		}

		mLoading = false;
		mAdapter.notifyDataSetChanged();
		
		if (mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			if (adapterIsEmpty()) {
				mGroupEmpty.setVisibility(View.VISIBLE);
			} else {
				mGroupEmpty.setVisibility(View.GONE);
			}
			mFooterLoading.setVisibility(mEndOfFile || mOnceRequest ? View.GONE : View.VISIBLE);
			if ( mPullToRefresh ){
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}
			
		}
		// This is cleared again outside the view check, so the flag does not stay set when the
		// view was destroyed before the response arrived.
		mPullToRefresh = false;
	}
	/**
	 * コンテンツの作成者を更新
	 * 
	 * @param item RSSアイテム
	 */
	private void updateCreator(RSSItem item) {
		// mCreators is null in article mode, or before any profile load has succeeded. The creator
		// and URL from the arguments are then used instead.
		if ( mCreators != null ) {
			String link = item.getLink();
			String key = getCreatorPathName(link);
			RSSElementModel core = mCreators.get(key);
			
			// An item whose link has no matching profile entry keeps its own creator, URL and
			// images.
			if ( core != null ) {
				
				String creator = core.getElementValue("title");				
				String url = core.getElementValue("link");//URLから登録されているサイト名のURLに変更
				String thumbnail = core.getElementValue("thumbnail");
				ArrayList<ImageData> images = null;
				// A null or empty thumbnail leaves images null, so setImages below clears whatever
				// images the item already had.
				if ( thumbnail != null && !"".equals(thumbnail) ) {//イメージもあるとき
					images = new ArrayList<ImageData>();
					ImageData image = new ImageData();
					image.setUrl(thumbnail);
					images.add(image);
				}
				
				item.setCreator(creator);
				item.setUrl(url);
				item.setImages(images);
			}
		} else {
			item.setCreator(mCreator);
			item.setUrl(mRSSurl);
		}
	}
	
	private int getCurrentStart() {
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}
	
	private boolean adapterIsEmpty() {
		// This is null-safe, so it reports empty before onCreate has created the adapter.
		return (mAdapter == null) || (mAdapter.getCount() == 0);
	}
	/**
	 * URLのパスの先頭要素(クリエイター名)を取得する
	 * @param sUrl　対象のURL
	 */
	private String getCreatorPathName(final String sUrl) {
		String creatorPathName = null;
		try {
			URL url = new URL(sUrl);
			// For a path "/creatorA/entry/1", split gives ["", "creatorA", "entry", "1"], so
			// words[1] is "creatorA".
			String[] words = url.getPath().split("/"); //urlをスラッシュで分割
			
			// An empty path splits to [""] with length 1, and a path of "/" splits to an empty
			// array, so both return null. A malformed URL also returns null.
			if ( words != null && words.length > 1 ) {
				creatorPathName = words[1];
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return creatorPathName;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so no key event is handled here.
		return false;
	}
	
}
