/*
 * Shows a paged list of content items fetched as JSON, with pull-to-refresh and automatic loading
 * of the next page when the list is scrolled to its end. onCreate turns the fragment arguments
 * into a Mode and a base request URL, and onCreateView wires the list, footer and listeners.
 * onResume decides whether to clear and reload, and requestListData sends a GET with start and
 * limit whose listener hands the result to showList. The flags mLoading, mEndOfFile,
 * mPullToRefresh and mOnceRequest are shared by these steps and decide whether another request may
 * start, where it starts, and how the loading, body, empty and footer views are shown.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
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
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.NewsAdapter;
import com.quanovo.staffsnap.model.NewsListModel;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FeatureListFragment extends EFBaseFragment {
  /**
   * Used only by the log call in onResume; the listener callbacks log under the literal string
   * "TAG" instead.
   */
  private static final String TAG = "NewsListFragment";

  /**
   * Chosen in onCreate from the EXTRA_MODE argument; ALL is used when that string matches none of
   * the MODE_ values, including when it is null, while NEWS stays in place only when there are no
   * arguments at all.
   */
  public static enum Mode {
    NEWS, COLUMN, BLOG, FOLLOW, INFO, ALL,SEARCH,RANKING
  }

  /**
   * Argument keys read by onCreate from getArguments(); a missing boolean key falls back to true.
   */
  public static final String EXTRA_SHOW_TITLE = "extra_show_title";
  public static final String EXTRA_SHOW_MENU = "extra_show_menu";
  public static final String EXTRA_SEARCH = "extra_search";
  public static final String EXTRA_MODE = "extra_mode";
  /**
   * Accepted values for EXTRA_MODE, each mapped to exactly one Mode constant.
   */
  public static final String MODE_NEWS = "mode_news";
  public static final String MODE_COLUMN = "mode_column";
  public static final String MODE_BLOG = "mode_blog";
  public static final String MODE_FOLLOW = "mode_follow";
  public static final String MODE_INFO = "mode_info";
  public static final String MODE_SEARCH = "mode_search";
  public static final String MODE_RANKING = "mode_ranking";
  
  private RequestPoolManager mRPM;
  private JsonCacheManager mClient;
  private HttpImageCacheManager mHICM;

  private RequestUrlUtil mRequestURL;

  private PullToRefreshListView mList;
  private NewsAdapter<ContentData> mAdapter;

  /**
   * Added to the adapter's item count in getCurrentStart to form the server start offset; it is
   * not assigned anywhere here, so it keeps its default of 0.
   */
  private int mPositionOfStartOfHavingData;
  /**
   * Page size, set to 40 in onCreate; it is sent as the limit parameter and compared with the
   * returned count to detect the last page.
   */
  private int mLimitRquest;

  /**
   * True from requestListData until showList runs, so the pull, scroll and onResume paths do not
   * start overlapping requests.
   */
  private boolean mLoading;
  /**
   * Set when a short or empty page arrives or a request fails; it stops scroll paging and hides
   * the footer spinner.
   */
  private boolean mEndOfFile;
  /**
   * When true, scroll paging and the footer spinner are suppressed and any page ends the list;
   * nothing here sets it.
   */
  private boolean mOnceRequest;
  /**
   * Set by the pull gesture; it makes the next request clear the cache and start at 0, and makes
   * showList replace rather than append, after which it is reset.
   */
  private boolean mPullToRefresh;
  /**
   * Set to false in onCreate; item clicks open the detail fragment when false and the in-app
   * browser when true.
   */
  private boolean mShowByAppBrowzer;
  
  /**
   * These view fields are nulled in onDestroyView while the data fields survive, so showList must
   * check for a destroyed view.
   */
  private ViewGroup mGroupLoading;
  private ViewGroup mGroupBody;
  private ViewGroup mGroupEmpty;
  private ViewGroup mFooterLoading;
  private ViewGroup mFooterBottom;

  /**
   * Built in setupListeners and passed to every request; it must exist before requestListData
   * runs.
   */
  private FailOverOnLoadListener<NewsListModel> mNewsListAtFirstListener;
  private AppSettingManager mSetting;
  private NewStatusManager mNewMan;

  // parameters
  private Mode mMode = Mode.NEWS;
  private boolean mEnableTitle = true;
  private boolean mEnableMenu = true;
  private boolean mEnableRefreash = true;
  
  /**
   * Raw EXTRA_SEARCH argument, sent as the tags parameter in SEARCH mode and as the reader
   * parameter in RANKING mode.
   */
  public String mSearchCriteria;
  private String mModeString;
  
  /**
   * The host activity is cast in onCreate, so a host of any other type throws ClassCastException
   * there.
   */
  private TopActivity mTopActivity;

  /*-------------------- Life Cycle --------------------*/
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mTopActivity = (TopActivity) getActivity();
    mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
    mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
    mSetting = new AppSettingManager(getActivity().getApplicationContext());
    mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);


    // parameter
    Bundle bundle = getArguments();
    // Without arguments the defaults remain: NEWS mode, title and menu shown, no search criteria.
    if (bundle != null) {
      mEnableTitle = bundle.getBoolean(EXTRA_SHOW_TITLE, true);
      mEnableMenu = bundle.getBoolean(EXTRA_SHOW_MENU, true);
      mSearchCriteria = bundle.getString(EXTRA_SEARCH);
      mModeString = bundle.getString(EXTRA_MODE);
      if (MODE_NEWS.equals(mModeString)) {
        mMode = Mode.NEWS;
      } else if (MODE_COLUMN.equals(mModeString)) {
        mMode = Mode.COLUMN;
      } else if (MODE_BLOG.equals(mModeString)) {
        mMode = Mode.BLOG;
      } else if (MODE_FOLLOW.equals(mModeString)) {
        mMode = Mode.FOLLOW;
      } else if (MODE_INFO.equals(mModeString)) {
        mMode = Mode.INFO;
      } else if(MODE_SEARCH.equals(mModeString)){
        mMode = Mode.SEARCH;
      } else if(MODE_RANKING.equals(mModeString)){
        mMode = Mode.RANKING;
      } else {
        mMode = Mode.ALL;
      }
    }

    /* NEW表示 */
    mNewMan = new NewStatusManager(getActivity(), "pref_new_news_manager", 172800000L);

    // mNewStatusHandler is a field initializer, so it already exists when onCreate builds the
    // adapter.
    mAdapter = new NewsAdapter<ContentData>(getActivity(), R.layout.list_row_news, mHICM, mNewStatusHandler);

    /* URL */
    mRequestURL = new RequestUrlUtil();
    // Only the base parameters are set here; start and limit are added per request in
    // requestListData. COLUMN and BLOG build identical queries.
    switch (mMode) {
      case NEWS:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("with", "content");
        break;
      case COLUMN:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("tags", "company.news.category.AppNews");
        break;
      case BLOG:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("tags", "company.news.category.AppNews");
        break;
      case FOLLOW:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("followbrand", "true");
        mRequestURL.putParam("followshop", "true");
        mRequestURL.putParam("with", "content");
        mRequestURL.putParam("tagp", "(not,company.free.INFORMATION)");
        break;
      case INFO:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("with", "content");
        mRequestURL.putParam("tags", "company.free.INFORMATION");
        break;
      case SEARCH:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("tags", mSearchCriteria);
        mRequestURL.putParam("usepredicate", "true");
        mRequestURL.putParam("with", "content,count~pageview~total");
        break;
      case RANKING:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("reader", mSearchCriteria);
        mRequestURL.putParam("tags", "company.news.category.StaffSnap.Feature,company.news.category.StaffSnap.News");
        mRequestURL.putParam("with", "content,count~pageview~total");
        break;
      default:
        mRequestURL.setUrl(AppConfig.getURLNewsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("tags", "company.news.category.AppNews");
        mRequestURL.putParam("with", "content,count~pageview~total");
        mRequestURL.putParam("usepredicate", "true");
        break;
    }

    // With 40, a page of 25 items marks the end in showList, while a full page of 40 allows
    // another request.
    mLimitRquest = 40;
    mShowByAppBrowzer = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_news_list, container, false);
    // The menu button is always made visible here, whatever mEnableMenu says.
    view.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);

    ImageView headerImageLogo = (ImageView) view.findViewById(R.id.header_image_info);
    headerImageLogo.setVisibility(View.VISIBLE);
    headerImageLogo.setImageResource(R.drawable.head_news);

    mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
    // The view starts in the loading state; onResume or showList later switch to the body or the
    // empty view.
    mGroupLoading.setVisibility(ViewGroup.VISIBLE);
    mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
    mGroupBody.setVisibility(ViewGroup.GONE);
    mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
    mGroupEmpty.setVisibility(ViewGroup.GONE);

    if (mEnableTitle) {
      view.findViewById(R.id.group_title).setVisibility(ViewGroup.VISIBLE);
    } else {
      view.findViewById(R.id.group_title).setVisibility(ViewGroup.GONE);
    }

    // With the menu enabled, the back button is INVISIBLE, keeping its layout space; otherwise it
    // pops the fragment back stack.
    if (mEnableMenu) {
      view.findViewById(R.id.header_button_back).setVisibility(ViewGroup.INVISIBLE);
    } else {
      view.findViewById(R.id.header_button_back).setVisibility(ViewGroup.VISIBLE);
      view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          getActivity().getSupportFragmentManager().popBackStack();
        }
      });
    }

    mList = (PullToRefreshListView) view.findViewById(R.id.fragment_news_list_list);

    mList.setShowIndicator(false);
    mList.setFadingEdgeLength(0);
    mList.getRefreshableView().setScrollingCacheEnabled(false);
    View footerView = inflater.inflate(R.layout.list_footer, null);
    // The footer is added as non-selectable, so tapping it produces no item click.
    mList.getRefreshableView().addFooterView(footerView, null, false);
    mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
    // Because the flags outlive the view, a view rebuilt from the back stack shows the spinner
    // only if more pages may still come.
    mFooterLoading.setVisibility(!mOnceRequest && !mEndOfFile ? ViewGroup.VISIBLE : ViewGroup.GONE);
    mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
    mFooterBottom.setVisibility(!mEnableMenu ? ViewGroup.GONE : ViewGroup.VISIBLE);

    if (mEnableRefreash) {
      mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
      mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
          // If a request is already in flight, the pull is ended at once, because showList only
          // completes the refresh indicator when mPullToRefresh was set before the request.
          if (!mLoading) {
            // Must be set before requestListData, which reads it to clear the cache and use start
            // 0.
            mPullToRefresh = true;
            mTopActivity.sendFeatureTabViewUserAction(SLConst.UAConst.TriggerOperation.REFRESH);
            requestListData();
          }
          else {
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

    view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((EFBaseActivity) getActivity()).sideMenuOpen(v);
      }
    });

    mList.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The empty check keeps scrolling from paging before the first page has arrived through
        // onResume.
        if (!adapterIsEmpty() && totalItemCount > 0) {
          // The end is reached when the visible rows cover the last item; for example,
          // firstVisibleItem 33 plus visibleItemCount 8 equals a totalItemCount of 41, so the next
          // page is requested. The count includes the footer row.
          if (totalItemCount == firstVisibleItem + visibleItemCount) {
            if (!mOnceRequest && !mLoading && !mEndOfFile) {
                mTopActivity.sendFeatureTabViewUserAction(SLConst.UAConst.TriggerOperation.SCROLL);
                requestListData();
            }
          }
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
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

      @SuppressWarnings("unchecked")
      @Override
      public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
    	
        // The item is read from the inner ListView using the raw position, which counts any rows
        // placed ahead of the adapter items.
        ContentData item = (ContentData) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);

        if (!mShowByAppBrowzer) {
          // サーバからのコンテンツをそのままアプリで読み込む場合
          ArrayList<ContentData> newsListForBridge = new ArrayList<ContentData>();
          // Every loaded item is copied into a new list and shared through the static
          // ActivityBridgeData.newsList.
          for (int i = 0; i < mAdapter.getCount(); i++) {
            newsListForBridge.add(mAdapter.getItem(i));
          }
   
          ActivityBridgeData.newsList = newsListForBridge;
          // log
          EverforthSendLog.getInstance().sendView(
                  getActivity(), 
                  SendLogModelBuilder.getPageViewLogModel(
                          SLConst.UAConst.Kind.PAGEVIEW, 
                          SLConst.UAConst.MediaContext.NEWS_DETAIL, 
                          SLConst.UAConst.TriggerOperation.SELECTION, 
                          SLConst.UAConst.Resouce.NEWS, 
                          item.getId()));
          FeatureDetailFragment fragment = new FeatureDetailFragment();
          Bundle bundle = new Bundle();
          // The offset is the list position minus one; for example, position 3 gives offset 2.
          bundle.putInt("extra_offset", position - 1);
          bundle.putString("extra_id", item.getId());
          switch (mMode) {
            case NEWS:
              break;
            case COLUMN:
              break;
            case BLOG:
              break;
            case FOLLOW:
              bundle.putString("extra_title", getString(R.string.title_news_brand));
              break;
            case INFO:
              bundle.putString("extra_title", getString(R.string.title_news_palgroup));
              break;
            case SEARCH:
              // SEARCH and RANKING both pass the pathname of the item's first tag, so these items
              // need at least one tag.
              bundle.putString("extra_related_tag", ((TagsListModel.TagsData) item.getTags().get(0)).getPathname());
              break;
            case RANKING:
              bundle.putString("extra_related_tag", ((TagsListModel.TagsData) item.getTags().get(0)).getPathname());
              break;
            default:
              break;
          }
          fragment.setArguments(bundle);
          ((EFBaseActivity) getActivity()).showFragment(fragment);
        } else {
        	// Opening an item in the browser marks its id as consumed and pushes the new count to
        	// the tab badge.
        	if ( mNewMan != null ) {
        		mNewMan.consume(item.getId());
        		if ( getActivity() != null ) {
        			mTopActivity.setTabMenuNewCount("pref_new_news_manager", mNewMan.count());
                }
        	}
          InAppBrowzerFragment fragment = new InAppBrowzerFragment();
          Bundle bundle = new Bundle();
          bundle.putString("title", item.getTitle());
          bundle.putString("url", item.getUrl());
          fragment.setArguments(bundle);
          ((EFBaseActivity) getActivity()).showFragment(fragment);
        }
      }
    });
    
    mList.setAdapter(mAdapter);
    // setupListeners runs here so the load listener exists before onResume calls requestListData.
    setupListeners();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The adapter and listeners are detached from both the inner ListView and its wrapper, and the
    // view references are dropped. The adapter and flags stay on the fragment, so a later
    // onCreateView shows the same data.
    mList.getRefreshableView().setAdapter(null);
    mList.setAdapter(null);
    mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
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
    // Hides the tab menu while a menu-less instance is started; onStop shows it again, so the two
    // calls stay paired.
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
    // When isReload returns true, the list is emptied, the paging flags are reset and cached
    // responses whose URLs start with the base URL are dropped, so the request below starts again
    // from offset 0.
    if (isReload()) {
      mAdapter.clear();
      mLoading = false;
      mEndOfFile = false;
      mClient.clearStartWith(mRequestURL.getClearUrl());
    }
    // The loading view is shown whenever there is nothing to display yet or a pull refresh is
    // still in flight.
    if (adapterIsEmpty() || mPullToRefresh) {
      mGroupLoading.setVisibility(ViewGroup.VISIBLE);
      mGroupBody.setVisibility(ViewGroup.GONE);
      mGroupEmpty.setVisibility(ViewGroup.GONE);
    }
    // A request starts only if nothing is loaded and none is pending; otherwise existing data is
    // shown without refetching.
    if (adapterIsEmpty() && !mLoading) {
      requestListData();
    } else if (!mPullToRefresh && !adapterIsEmpty()) {
      mGroupLoading.setVisibility(ViewGroup.GONE);
      mGroupBody.setVisibility(ViewGroup.VISIBLE);
      mGroupEmpty.setVisibility(ViewGroup.GONE);
    }
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returns false, so no key event is handled here.
    return false;
  }

  private void requestListData() {
    mLoading = true;
    // The end flag is cleared on every request and set again by showList from the new result.
    mEndOfFile = false;
    if (mPullToRefresh) {
      // A pull drops the cached endpoint so the fresh request does not return cached data.
      mClient.clearEndpoint(mRequestURL.getClearUrl());
    }
    // Paging continues after the loaded items; with 40 items loaded and a base of 0, start is 40.
    // A pull always uses 0.
    int currentStart = !mPullToRefresh ? getCurrentStart() : 0;
    mRequestURL.putParam("start", Integer.valueOf(currentStart));
    mRequestURL.putParam("limit", Integer.valueOf(mLimitRquest));
    mClient.requestGet(mRequestURL.getGetUrl(), NewsListModel.class, mNewsListAtFirstListener);
  }

  private void setupListeners() {
    /* first request */
    mNewsListAtFirstListener = new FailOverOnLoadListener<NewsListModel>(getActivity(), mClient) {

      @Override
      public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
        super.onFailAccess(url, message, httpResponseCode, isPostAccess);

        Log.d("TAG", "onFailAccess()");
        // A failure ends paging, so scrolling does not retry in a loop; showList(null) leaves the
        // adapter unchanged but ends the loading state.
        mEndOfFile = true;
        showList(null);
      }

      @Override
      public void onLoad(String url, NewsListModel model) {
        Log.d("TAG", "onLoad()");
        // A null data list takes the same path as a failure in showList, except that mEndOfFile
        // keeps the false value set by requestListData.
        showList(model.getData());
      }
    };

  }

  /**
   * Applies a page of results, or null after a failure, to the adapter, the new-item tracking and
   * the view groups. It may run after onDestroyView, so every view access is guarded.
   */
  private void showList(List<ContentData> datas) {

    if (datas != null) {
      // A pull replaces the list: the old items are cleared before the new page is added, so the
      // offset math starts over.
      if (mPullToRefresh) {
        mEndOfFile = false;
        mAdapter.clear();
      }

      // 未ログイン時のメッセージ
      if (adapterIsEmpty() && (mRPM.contains("brand_follow") || mRPM.contains("shop_follow"))
          && isActive()) {
        // The dialog appears only when the list is still empty, a follow request is in the request
        // pool and the fragment is active.
        CustomDialog customDialog = new CustomDialog();
        customDialog.setResouce(R.layout.dialog_custom_ok);
        customDialog.setMessage(getString(R.string.warning_readonly));
        customDialog.show(getFragmentManager(), getTag());
      }

      // Examples: 40 items with a limit of 40 leave more to fetch, 25 items mark the end, and 0
      // items leave addition false and mark the end.
      boolean addition = false;
      for (ContentData data : datas) {
        mAdapter.add(data);
        addition = true;
      }
      if (addition && !mOnceRequest) {
        if (mLimitRquest > datas.size()) {
          mEndOfFile = true;
        }
      } else {
        mEndOfFile = true;
      }
      // Every id on the page is registered with the new-status manager, and the tab badge is
      // refreshed with the resulting count.
      if (mNewMan != null) {
        ArrayList<NewIconShowable> idGettables = new ArrayList<NewIconShowable>();
        for (ContentData data : datas) {
          idGettables.add(data);
        }
        mNewMan.registAll(idGettables);
        if (getActivity() != null) {
        	mTopActivity.setTabMenuNewCount("pref_new_news_manager", mNewMan.count());
        }
      }

      for (ContentData cd : datas) {
        Log.d("News", cd.getName() + " is " + (mNewMan.isNew(cd.getId()) ? "NEW" : "NOT NEW"));
      }

    }
    // Loading is cleared whatever the outcome, so a failure does not block later requests.
    mLoading = false;
    mAdapter.notifyDataSetChanged();
    // The view groups are nulled together with mList in onDestroyView, so this one check covers
    // all of them.
    if (mList != null) {// Fragmentがnullの可能性があるので
      mGroupLoading.setVisibility(ViewGroup.GONE);
      mGroupBody.setVisibility(ViewGroup.VISIBLE);
      if (adapterIsEmpty()) {
        mGroupEmpty.setVisibility(ViewGroup.VISIBLE);
      } else {
        mGroupEmpty.setVisibility(ViewGroup.GONE);
      }
      mFooterLoading.setVisibility(!mEndOfFile && !mOnceRequest ? ViewGroup.VISIBLE : ViewGroup.GONE);
      // The refresh indicator is completed only while the view exists; the assignment after this
      // block also resets the flag when the view is gone.
      if (mPullToRefresh) {
        mPullToRefresh = false;
        mList.onRefreshComplete();
      }
    }
    mPullToRefresh = false;

  }

  private int getCurrentStart() {
    // The offset is the base plus the number of loaded items; for example, 0 plus 80 gives 80
    // after two full pages.
    return mPositionOfStartOfHavingData + mAdapter.getCount();
  }

  private boolean adapterIsEmpty() {
    // A null adapter also counts as empty, so callers do not need a separate null check.
    return mAdapter == null || mAdapter.getCount() == 0;
  }

  /**
   * Only FOLLOW and INFO modes can reload, and only while no follow request is pending. The
   * setting flag is reset to false as it is read, so each time it is set it triggers one reload.
   */
  private boolean isReload() {
    boolean reload = false;
    if (mMode == Mode.FOLLOW) {
      if (!mRPM.contains("shop_follow") && !mRPM.contains("brand_follow")) {
        if (mSetting.getBoolean("need_to_refresh_news_follow")) {
          mSetting.setBoolean("need_to_refresh_news_follow", false);
          reload = true;
        }
      }
    } else if (mMode == Mode.INFO) {
      if (!mRPM.contains("shop_follow") && !mRPM.contains("brand_follow")) {
        if (mSetting.getBoolean("need_to_refresh_news_info")) {
          mSetting.setBoolean("need_to_refresh_news_info", false);
          reload = true;
        }
      }
    }
    return reload;
  }

  /**
   * Reports an id as not new when no NewStatusManager exists; otherwise it defers to the manager.
   */
  private final NewsAdapter.NewStatusHandler mNewStatusHandler = new NewsAdapter.NewStatusHandler() {
    
    @Override
    public boolean isNew(String id) {
      return mNewMan != null ? mNewMan.isNew(id) : false;
    }
  };

}
