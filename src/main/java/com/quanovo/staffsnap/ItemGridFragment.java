/*
 * Shows a paged list of items for one of six modes chosen by the fragment arguments, loads more as
 * the user scrolls, and opens a detail fragment when a row is tapped. onCreate turns the arguments
 * into a mode and display options, onCreateView builds the request URL and the list views, and
 * onResume decides whether to reload, show the rows already held, or ask for the first page.
 * requestListData asks for one page starting after the rows already held, and also asks for the
 * following page in the background; the shared listener passes each reply to showList. showList
 * adds the rows and updates mLoading and mEndOfFile, which decide whether pull-to-refresh and
 * scrolling may start another request. The adapter is created in onCreate, so its rows outlive a
 * destroyed view.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ItemCellAdapter;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ItemGridFragment extends EFBaseFragment {

  
  private static final String TAG = "ItemGridFragment";
  
  /**
   * Selects the query built in onCreateView and the settings flag checked by isReload; SEARCH has
   * no reload flag.
   */
  public static enum Mode {
    FOLLOW, ALL, LIKE, SEARCH, CATEGORY_FOLLOW, CATEGORY_ALL
  }
  
  
  /**
   * Argument keys read in onCreate; the EXTRAS_MODE value must equal one of the MODE_* strings
   * below, and any other value, or none, leaves the mode at ALL.
   */
  public static final String EXTRAS_CATEGORY = "extras_category";
  public static final String EXTRAS_SEARCH = "extras_search";
  public static final String EXTRAS_SEARCH_COLOR = "search_color";
  public static final String EXTRAS_MODE = "extra_mode";
  public static final String MODE_ALL = "mode_all";
  public static final String MODE_FOLLOW = "mode_follow";
  public static final String MODE_LIKE = "mode_like";
  public static final String MODE_SEARCH = "mode_search";
  public static final String MODE_CATEGORY_FOLLOW = "mode_category_follow";
  public static final String MODE_CATEGORY_ALL = "mode_category_all";
  
  /**
   * Raw mode argument, passed unchanged to the detail fragment.
   */
  private String mModeString;
  private Mode mMode = Mode.ALL;
  private String mCategory;
  private String mSearchCriteria;
  private boolean mSearchColor;
  
  /**
   * Client for every page request; replies to requests made with mItemGridListener reach showList.
   */
  private JsonCacheManager mClient;
  private FailOverOnLoadListener<ItemListModel> mItemGridListener;
  private FailOverOnLoadListener<ItemListModel> mDummyListener;

  private ViewGroup mGroupTitle;
  
  private ViewGroup mGroupLoading;
  private ViewGroup mGroupBody;
  
  private ViewGroup mGroupEmpty;
  
  private AppSettingManager mSetting;
  
  private HttpImageCacheManager mHICM;
  /**
   * True from requestListData until showList runs; it blocks a second request while one is
   * pending.
   */
  private boolean mLoading;
  /**
   * Set by pull-down; it makes the next request start at 0 and makes showList replace the rows
   * rather than append to them.
   */
  private boolean mPullToRefresh;
  /**
   * Set when a page comes back short, empty or failed; it stops scroll-triggered loading and hides
   * the footer spinner.
   */
  private boolean mEndOfFile;

  /**
   * Offset added to the adapter's data count to get the next start index; it is also passed to the
   * detail fragment.
   */
  private int mPositionOfStartOfHavingData;
  /**
   * When true, scrolling loads no further pages and the footer spinner stays hidden.
   */
  private boolean mOnceRequest;
  
  public static final String EXTRAS_SHOW_TITLE = "extra_show_title";
  public static final String EXTRAS_SHOW_MENU = "extra_show_menu";
  
 
  /**
   * View ids of the images and image layers in one row cell, handed to the adapter.
   */
  private int mCellImageResId[] = {R.id.grid_cell_simple_photo_image1, R.id.grid_cell_simple_photo_image2};
  private int mCellImageLayerResId[] = {R.id.grid_cell_simple_photo_image_layer1, R.id.grid_cell_simple_photo_image_layer2};
  
  private PullToRefreshListView mList;

  private ItemCellAdapter mAdapter;
  private boolean mEnableTitle = true;
  private boolean mEnableMenu = true;
  private boolean mEnableRefreash = true;
  private ViewGroup mFooterLoading;
  private ViewGroup mFooterBottom;

  /**
   * Page size sent as limit; it is set in onCreateView and compared with each reply's size.
   */
  private int mLimitRquest;

  /**
   * Runs the delayed prefetch of the next page.
   */
  private Handler mHandler = new Handler();

  private RequestUrlUtil mRequestURL;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The clients and the adapter are built here rather than in onCreateView, so loaded rows
    // survive the view being destroyed and recreated.
    mClient = JsonCacheManagerBuilder.build(getActivity());
    mHICM = new HttpImageCacheManager(getActivity());
    mSetting = new AppSettingManager(getActivity());
    
    mAdapter = new ItemCellAdapter(getActivity()
        , R.layout.list_row_cell_item
        , mCellImageResId
        , mCellImageLayerResId, mHICM);
    // 設定用のタイムライン表示オプション取得
    final Bundle bundle = getArguments();
    // Without arguments the defaults stay: title and menu shown, mode ALL, and no category or
    // search.
    if (bundle != null) {
      mEnableTitle = bundle.getBoolean(EXTRAS_SHOW_TITLE, true);
      mEnableMenu = bundle.getBoolean(EXTRAS_SHOW_MENU, true);
      mModeString = bundle.getString(EXTRAS_MODE);
      if (MODE_FOLLOW.equals(mModeString)) {
        mMode = Mode.FOLLOW;
      } else if (MODE_ALL.equals(mModeString)) {
        mMode = Mode.ALL;
      } else if (MODE_LIKE.equals(mModeString)) {
        mMode = Mode.LIKE;
        mPullToRefresh = false;
      } else if (MODE_CATEGORY_FOLLOW.equals(mModeString)) {
        mMode = Mode.CATEGORY_FOLLOW;
      } else if (MODE_CATEGORY_ALL.equals(mModeString)) {
        mMode = Mode.CATEGORY_ALL;
      } else if (MODE_SEARCH.equals(mModeString)) {
        mMode = Mode.SEARCH;
      }
      mCategory = bundle.getString(EXTRAS_CATEGORY);
      mSearchCriteria = bundle.getString(EXTRAS_SEARCH);
      mSearchColor = bundle.getBoolean(EXTRAS_SEARCH_COLOR, false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    mRequestURL = new RequestUrlUtil();
    
    // Every mode queries the same item endpoint and differs only in filters: FOLLOW and ALL
    // restrict by the saved init_types setting wrapped as (or,...), LIKE orders by likes, and the
    // CATEGORY modes and SEARCH add the argument string as it was passed.
    switch (mMode) {
      case FOLLOW :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("followbrand", "true");
        mRequestURL.putParam("tagp", "(or," + mSetting.getString("init_types") + ")");
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        break;
      case ALL :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("tagp", "(or," + mSetting.getString("init_types") + ")");
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        break;
      case LIKE :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("like", "true");
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        mRequestURL.putParam("orderby", "like");
        break;
      case CATEGORY_FOLLOW :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("followbrand", "true");
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        mRequestURL.putParam(mCategory);
        break;
      case CATEGORY_ALL :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        mRequestURL.putParam(mCategory);
        break;
      case SEARCH :
        mRequestURL.setUrl(AppConfig.getURLItemsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam(mSearchCriteria);
        mRequestURL.putParam("with", "product,powertypeinstance,content,like");
        break;
    }
    // Each request asks for 40 items; a shorter reply marks the end of the data.
    mLimitRquest = 40;
    
    View view = inflater.inflate(R.layout.fragment_item_grid, container, false);

    // The view starts in the loading state; onResume or showList switches to the body.
    mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
    mGroupLoading.setVisibility(View.VISIBLE);
    mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
    mGroupBody.setVisibility(View.GONE);
    mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
    mGroupEmpty.setVisibility(View.GONE);
    
    mGroupTitle = (ViewGroup) view.findViewById(R.id.group_title);
    // The title is hidden by giving it zero height, not by changing its visibility.
    if (!mEnableTitle) {
      // タイトルを非表示
      ViewGroup.LayoutParams layoutParams = mGroupTitle.getLayoutParams();
      layoutParams.height = 0;
      mGroupTitle.setLayoutParams(layoutParams);
    } else {
      // タイトルを表示
      if (Mode.SEARCH == mMode) {
        String text = getActivity().getResources().getString(R.string.title_item_result);
        ((TextView) view.findViewById(R.id.header_text_title)).setText(text);
      }
    }
    if (mEnableMenu) {
      // メニュー表示時は戻るボタンを隠す
      view.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
    } else {
      // 戻るボタンを有効
      view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
      // Without the menu, the back button pops this fragment off the activity's back stack.
      view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().getSupportFragmentManager().popBackStack();
        }
      });
    }
    
    mList = (PullToRefreshListView) view.findViewById(R.id.fragment_item_list_grid);
    mList.setShowIndicator(false);
    mList.setFadingEdgeLength(0);
    
    mList.getRefreshableView().setScrollingCacheEnabled(false);
    /// ListHeaderとして追加
    View headerView = inflater.inflate(R.layout.list_header_cell, null);
    // The header and footer are added as non-selectable rows; they are counted in onScroll's
    // totalItemCount and in the positions given to onItemClick.
    mList.getRefreshableView().addHeaderView(headerView, null, false);
    
    /// ListFooterとして追加
    View footerView = inflater.inflate(R.layout.list_footer_cell, null);
    mList.getRefreshableView().addFooterView(footerView, null, false);
    
    mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
    // The footer spinner shows only while more pages can be loaded; on a recreated view it uses
    // the state kept from before.
    mFooterLoading.setVisibility((!mOnceRequest && !mEndOfFile) ? View.VISIBLE : View.GONE);
    mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
    mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);
    
    if (mEnableRefreash) {
      mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
      mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
          // A pull made while a request is pending ends at once instead of starting a second
          // request.
          if (!mLoading) {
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
    mList.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView absListView, int status) {
        switch (status) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
            break;
          default :
            break;
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Fires when the last row, footer included, is on screen. For example, with a header, 40
        // items and a footer, totalItemCount is 42, and a first visible index of 35 plus 7 visible
        // rows reaches it. The empty-adapter check stops the header and footer alone, fully
        // visible during the first load, from starting requests.
        if (!adapterIsEmpty() 
            && totalItemCount > 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
          if (!mOnceRequest && !mLoading && !mEndOfFile) {
            requestListData();
          }
        }
      }
    });
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
        // The loaded rows go through a static bridge field rather than the bundle; the bundle
        // carries the tapped list position (header rows included), the offset, the request URL,
        // the page size and the end flag.
        ActivityBridgeData.items = mAdapter.getDatas();
        Fragment fragment = new ItemPagingDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extras_position_of_start_of_having_data", mPositionOfStartOfHavingData);
        bundle.putInt("extras_current_position", position);
        bundle.putBoolean("extras_use_bridge_data_for_item", true);
        bundle.putString("extra_mode", mModeString);
        bundle.putString("extras_get_url", mRequestURL.getGetUrl());
        bundle.putInt("extras_limit_request", mLimitRquest);
        bundle.putBoolean("extras_end_of_file", mEndOfFile);
        bundle.putBoolean("search_color", mSearchColor);
        fragment.setArguments(bundle);
        ((EFBaseActivity) getActivity()).showFragment(fragment);
      }
    });
    mList.setAdapter(mAdapter);
    setupListeners();
    return view;
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Viewと結びついているから外さないと・・・
    mList.getRefreshableView().setAdapter(null);
    mList.setAdapter(null);
    mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
    mList.setOnScrollListener(null);
    mList.setOnItemClickListener(null);
    // The view fields are nulled here while mAdapter and the paging state are kept; showList
    // checks mList for null, so a reply that arrives after this only updates the adapter.
    mList = null;
    mGroupBody = null;
    mGroupEmpty = null;
    mGroupLoading  = null;
    mFooterLoading  = null;
    mFooterBottom  = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Without the menu, the activity's tab menu is hidden while this fragment is started, and
    // onStop shows it again.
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
    // 完全リロード(Pull to Refreshと同様)
    if (isReload()) {
      // Clears the rows, the paging state and the client's cache entries for this mode's clear
      // URL, so the request below starts again at the offset.
      mAdapter.clear();
      mLoading = false;
      mEndOfFile = false;
      mClient.clearStartWith(mRequestURL.getClearUrl());
    }
    // The loading state is shown when there are no rows or a pull-to-refresh is pending.
    if (adapterIsEmpty() || mPullToRefresh) {
      mGroupLoading.setVisibility(View.VISIBLE);
      mGroupBody.setVisibility(View.GONE);
      mGroupEmpty.setVisibility(View.GONE);
    }
    // A request is made only when nothing is loaded and none is pending; otherwise the kept rows
    // are shown without a request, unless a refresh is still running.
    if (adapterIsEmpty() && !mLoading) {
      requestListData();
    } else if (!mPullToRefresh && !adapterIsEmpty()) {
      mGroupLoading.setVisibility(View.GONE);
      mGroupBody.setVisibility(View.VISIBLE);
      mGroupEmpty.setVisibility(View.GONE);
    }     
  }
  
  private void requestListData() {
    mLoading = true;
    // The end flag is reset so that the coming reply decides it again.
    mEndOfFile = false;
    // Example with offset 0 and 40 rows held: the page asks start 40, limit 40, and the prefetch
    // asks start 80; on pull-to-refresh they are 0 and 40.
    final int currentStart = getCurrentStart();
    mRequestURL.putParam("start", ((mPullToRefresh) ? 0 : currentStart));
    mRequestURL.putParam("limit", mLimitRquest);
    mClient.requestGet(mRequestURL.getGetUrl(), ItemListModel.class, mItemGridListener);
    // 次ページを先読みしてキャッシュしておく
    mRequestURL.putParam("start", ((mPullToRefresh) ? 0 : currentStart) + mLimitRquest);
    mRequestURL.putParam("limit", mLimitRquest);
    final String getNextPageUrl =  mRequestURL.getGetUrl(); 
    
    // The prefetch has no listener, so its reply is never shown. It waits 2000 ms when
    // currentStart is 0 and runs at once otherwise; a pull-to-refresh with rows held has a nonzero
    // currentStart, so its prefetch is not delayed.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mClient.requestGet(getNextPageUrl, ItemListModel.class, null);
      }
    }, currentStart == 0 ? 2000 : 0);
  }

  private void setupListeners() {
    // One listener serves both first-page and later-page requests; both of its paths end in
    // showList.
    mItemGridListener = new FailOverOnLoadListener<ItemListModel>(getActivity(), mClient) {
      @Override
      public void onFailAccess(String url, String response, int responseCode, boolean hasCache) {
        super.onFailAccess(url, response, responseCode, hasCache);
        Log.d(TAG, "onFailAccess()");
        //アクセスエラー（キャッシュあり・なし）は0件時のものとみなして画面更新
        mEndOfFile = true;
        showList(null);
      }
      @Override
      public void onLoad(String url, ItemListModel data) {
        Log.d(TAG, "onLoad()");
        // A null data list skips the row update in showList, but mLoading is still cleared.
        showList(data.getData());
      }
    };
    mDummyListener = new FailOverOnLoadListener<ItemListModel>(getActivity(), mClient);
  }

  private void showList(List<ItemListModel.ItemData> datas) {
    if (datas != null) {
      // A refresh replaces the rows only once data has arrived, so a failed refresh keeps the old
      // list.
      if (mPullToRefresh) {
        mEndOfFile = false;
        mAdapter.clear();
      }
      boolean addition = false;
      for (ItemListModel.ItemData data : datas) {
        mAdapter.addData(data);
        addition = true;
      }
      // With a page size of 40, a reply of 25 rows or of 0 rows sets the end flag, while 40 rows
      // leave it open for the next scroll.
      if (!addition || mOnceRequest) {
        mEndOfFile = true;
      } else {
        if (mLimitRquest > datas.size()) {
          mEndOfFile = true;
        }
      }
    }
    mLoading = false;
    mAdapter.notifyDataSetChanged();
    // mList is null after onDestroyView, so the view updates are skipped and only the adapter
    // changes.
    if (mList != null) {
      mGroupLoading.setVisibility(View.GONE);
      mGroupBody.setVisibility(View.VISIBLE);
      if (adapterIsEmpty()) {
        mGroupEmpty.setVisibility(View.VISIBLE);
      } else {
        mGroupEmpty.setVisibility(View.GONE);
      }
      mFooterLoading.setVisibility((mEndOfFile || mOnceRequest) ? View.GONE : View.VISIBLE);
      
      // onRefreshComplete needs the list, so it runs only when the view exists; the refresh flag
      // is cleared either way.
      if (mPullToRefresh) {
        mPullToRefresh = false;
        mList.onRefreshComplete();
      }
    }
    // Clearing the flag here also covers the no-view case, so the next request does not restart at
    // 0.
    mPullToRefresh = false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returns false for every key, so this fragment handles no key itself.
    return false;
  }
  
  private boolean adapterIsEmpty() {
    // A null adapter counts as empty.
    return (mAdapter == null || mAdapter.getCount() == 0);
  }

  /**
   * @return start
   */
  private int getCurrentStart() {
    // 読み込み済みあるなしの値を除外して表示されているアイテム数を割り出す
    return  mPositionOfStartOfHavingData + mAdapter.getDatasCount();
  }
  /**
   * タブ、モードごとにリロードしなければフラグ
   * @return
   */
  private boolean isReload() {
    // Each mode reads and clears its own settings flag, so a set flag causes exactly one reload;
    // SEARCH has no flag and never reloads here.
    boolean reload = false;
    if (mMode == Mode.FOLLOW) {
      if (mSetting.getBoolean("need_to_refresh_item_follow")) {
        mSetting.setBoolean("need_to_refresh_item_follow", false);
        reload = true;
      }
    } else if (mMode  == Mode.ALL) {
      if (mSetting.getBoolean("need_to_refresh_item_all")) {
        mSetting.setBoolean("need_to_refresh_item_all", false);
        reload = true;
      }
    } else if (mMode == Mode.LIKE) {
      if (mSetting.getBoolean("need_to_refresh_item_like")) {
        mSetting.setBoolean("need_to_refresh_item_like", false);
        reload = true;
      }
    } else if (mMode == Mode.CATEGORY_FOLLOW) {
      if (mSetting.getBoolean("need_to_refresh_item_category_follow")) {
        mSetting.setBoolean("need_to_refresh_item_category_follow", false);
        reload = true;
      }
    } else if (mMode == Mode.CATEGORY_ALL) {
      if (mSetting.getBoolean("need_to_refresh_item_category_all")) {
        mSetting.setBoolean("need_to_refresh_item_category_all", false);
        reload = true;
      }
    }
    
    return reload;
  }
}
