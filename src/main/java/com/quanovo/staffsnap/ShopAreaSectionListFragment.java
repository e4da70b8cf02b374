/*
 * Shows a tree of shop area tags as a flat list. The top level comes from a tags request, and
 * deeper levels reuse children passed down through ActivityBridgeData. onCreate reads the
 * arguments and fixes the mode flags, and onCreateView builds the request URL, the views and the
 * listeners. onResume then either shows handed-over children or calls requestListData, whose
 * response reaches the listener from setupListeners and is drawn by showList. Tapping a row with
 * children pushes another instance of this fragment with the same arguments. Tapping a row without
 * children opens ShopListFragment in a mode picked from the brand flags. The scroll, refresh and
 * load paths share mLoading, mEndOfFile and mPullToRefresh.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.TagsAreaAdapter;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.model.TagsTreeModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ShopAreaSectionListFragment extends EFBaseFragment {
    private static final String TAG = "ShopAreaSectionListFragment";

    public static final String EXTRAS_WITH_BRAND = "extras_with_brand";
    public static final String EXTRAS_BRAND_ID = "extras_brand_id";
    public static final String EXTRAS_BRAND_NAME = "extras_brand_name";
    public static final String EXTRAS_BRAND_LOGO = "extras_brand_logo";
    public static final String EXTRAS_WITH_TAGS_BRAND = "extras_with_tags_brand";
    public static final String EXTRAS_WITH_TAGS_BRAND_FOLLOW = "extras_with_tags_brand_follow";
    public static final String EXTRAS_FOLLOW = "extras_follow";
    /**
     * Only this class sets this key, when it pushes a child level; it tells the new instance to
     * take its rows from ActivityBridgeData instead of making a request.
     */
    private static final String EXTRAS_CHILD_TAGS = "extras_child_tags";

    // view
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    private ViewGroup mGroupEmpty;
    private ViewGroup mFooterLoading;
    private ViewGroup mFooterBottom;
    private PullToRefreshListView mList;
    private TagsAreaAdapter mAdapter;
    private TextView mTitle;

    // others
    private JsonCacheManager mClient;
    private HttpImageCacheManager mHICM;
    /**
     * Sent as the "limit" parameter, and in paging mode compared with the number of top-level rows
     * returned to decide whether more pages exist.
     */
    private int mLimitRquest;
    private RequestUrlUtil mRequestURL;
    private boolean mLoading; //ローカル読み込み判定
    private boolean mEndOfFile; // すべて読み込み済みか
    private boolean mPullToRefresh; // プルで再読み込み中か
    private boolean mOnceRequest; // 一度のリクエストで全件取得するか
    private AppSettingManager mSetting;

    /**
     * Built by setupListeners at the end of onCreateView, so it exists before onResume first calls
     * requestListData.
     */
    private FailOverOnLoadListener<TagsTreeModel> mAreaListListener;
    /**
     * Set only when the child flag is in the arguments, so it is null for the top-level instance.
     */
    private List<TagsListModel.TagsData> mChildTags; // 子タグ表示時の一覧

    /**
     * These public flags come from the arguments and decide which extras a tap on a row without
     * children passes to ShopListFragment.
     */
    public boolean mWithBrand = false;
    public String mBrandId;
    public String mBrandName;
    public String mBrandLogo;
    public boolean mWithTagsBrand = false; // 上位タグリスト version of with brand
    public boolean mWithTagsBrandFollow = false; // 上位タグリスト version of with follow

    public boolean mFollow;

    private boolean mEnableTitle = true;
    private boolean mEnableMenu = true;
    private boolean mEnableRefreash = true;


    /**
     * Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClient = JsonCacheManagerBuilder.build(getActivity());
        mHICM = new HttpImageCacheManager(getActivity());
        mSetting = new AppSettingManager(getActivity());
        mAdapter = new TagsAreaAdapter(getActivity().getApplicationContext(), R.layout.list_row_shop_area);

        Bundle args = getArguments();
        if (args != null) {
            mWithBrand = args.getBoolean(EXTRAS_WITH_BRAND, false);
            if (mWithBrand) {
                mBrandId = args.getString(EXTRAS_BRAND_ID);
                mBrandName = args.getString(EXTRAS_BRAND_NAME);
                mBrandLogo = args.getString(EXTRAS_BRAND_LOGO);
            }

            mWithTagsBrand = args.getBoolean(EXTRAS_WITH_TAGS_BRAND, false);
            mWithTagsBrandFollow = args.getBoolean(EXTRAS_WITH_TAGS_BRAND_FOLLOW, false);
            mFollow = args.getBoolean(EXTRAS_FOLLOW);
            // ActivityBridgeData.tagsDatas is a shared static field, so this read depends on the
            // parent having written the children just before it created and showed this fragment.
            if (args.getBoolean(EXTRAS_CHILD_TAGS, false)) {
                mChildTags = ActivityBridgeData.tagsDatas;
            }
        }

        // These run after the arguments are read, so every instance runs with no menu, no
        // pull-to-refresh and one request for all rows. As a result the back button is shown, the
        // footer spinner stays hidden and the scroll listener never pages.
        mEnableMenu = false; // menuを表示しない
        mEnableRefreash = false; // refreashは不可
        mOnceRequest = true; // 一度のリクエストで全件取得する
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view
        mRequestURL = new RequestUrlUtil();
        // The URL is rebuilt on every onCreateView, so a view recreated from the back stack starts
        // again from the same parameters.
        mRequestURL.setUrl(AppConfig.getURLTagsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("pathname", "company.shop.category");
        mRequestURL.putParam("scope", "tree");
        // With mOnceRequest set, this limit is the only bound on how many top-level tags one
        // response may hold.
        mLimitRquest = 500;
        View rtnView = inflater.inflate(R.layout.fragment_shop_regionlist, container, false);

        // title
        ((ImageView) rtnView.findViewById(R.id.header_image_info)).setVisibility(View.GONE);
        mTitle = (TextView) rtnView.findViewById(R.id.header_text_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText("Shop");

        mGroupLoading = (ViewGroup) rtnView.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);

        mGroupBody = (ViewGroup) rtnView.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);

        mGroupEmpty = (ViewGroup) rtnView.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        // back menu
        if (mEnableMenu) {
            rtnView.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
        } else {
            rtnView.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
            rtnView.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }

        // list
        mList = (PullToRefreshListView) rtnView.findViewById(R.id.fragment_shop_regionlist_list);
        mList.setShowIndicator(false);
        mList.setFadingEdgeLength(0);
        mList.getRefreshableView().setScrollingCacheEnabled(false);

        // footer(list)
        View listFooterView = inflater.inflate(R.layout.list_footer, null);
        mList.getRefreshableView().addFooterView(listFooterView, null, false);
        mFooterLoading = (ViewGroup) listFooterView.findViewById(R.id.list_footer_loading);
        // Shows the loading footer only when paging is on and more pages remain; with mOnceRequest
        // true it is always hidden.
        mFooterLoading.setVisibility(!mOnceRequest && !mEndOfFile ? View.VISIBLE : View.GONE);
        mFooterBottom = (ViewGroup) listFooterView.findViewById(R.id.list_footer_bottom);
        mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

        // 出品タグフォローの場合は、ここではメニューを隠す
        if (mWithTagsBrandFollow) {
            rtnView.findViewById(R.id.header_button_menu).setVisibility(View.GONE);
        } else {
            rtnView.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
            rtnView.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EFBaseActivity) getActivity()).sideMenuOpen(v);
                }
            });
        }

        // refreash
        if (mEnableRefreash) {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreashView) {
                    if (!mLoading) {
                        mPullToRefresh = true;
                        requestListData();
                    } else {
                        mList.onRefreshComplete();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreashView) {
                }
            });
        } else {
            mList.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // Detects a scroll to the bottom: with 20 items, the first visible at 12 and 8 visible, 12
        // + 8 == 20, so the bottom is reached. In one-request mode it returns there; otherwise it
        // requests the next page unless a load is running or the end was reached.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // fetch previous
                if (!adapterIsEmpty()) {
                    if (totalItemCount > 0) {
                        if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                            if ( mOnceRequest ) {
                                return;
                            }
                            if ( ! mLoading && ! mEndOfFile ) {
                                requestListData();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (mEnableMenu) {
                        }
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        if (mEnableMenu) {
                        }
                        break;
                }
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer was added as not selectable, so taps reach here only for tag rows.
                TagsListModel.TagsData item = (TagsListModel.TagsData) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);

                // check children(tags data tree struct)
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    // Hands the sorted children to the new instance through the static field,
                    // which that instance reads in its onCreate.
                    ActivityBridgeData.tagsDatas = (ArrayList) item.getChildrenSorted();

                    Fragment fragment = new ShopAreaSectionListFragment();
                    Bundle childArgs = new Bundle();
                    // Copying every argument carries the brand and follow flags down through each
                    // level, and the child flag is added on top.
                    if (getArguments() != null) {
                        childArgs.putAll(getArguments());
                    }
                    childArgs.putBoolean(EXTRAS_CHILD_TAGS, true);
                    fragment.setArguments(childArgs); // 引数を引き継ぐ
                    ((EFBaseActivity) getActivity()).showFragment(fragment);
                } else {
                    // fragment
                    Fragment fragment = new ShopListFragment();
                    Bundle args = new Bundle();

                    // Order matters: the tag-brand flag beats tag-follow, which beats region. If
                    // both tag flags are set, the mode is "extras_mode_brand" with the tapped
                    // tag's id and name.
                    if (mWithTagsBrand) {
                        args.putString("extras_mode", "extras_mode_brand");
                        args.putString("extras_brand_id", item.getId());
                        args.putString("extras_brand_name", item.getName());
                    } else if (mWithTagsBrandFollow) {
                        args.putString("extras_mode", "extras_mode_followbrand");
                        args.putString("extras_brand_id", item.getId());
                        args.putString("extras_brand_name", item.getName());
                    } else if (!mWithBrand) {
                        args.putString("extras_mode", "extras_mode_region");
                    } else {
                        args.putString("extras_mode", "extras_mode_brand");
                        args.putString("extras_brand_id", mBrandId);
                        args.putString("extras_brand_name", mBrandName);
                        args.putString("extras_brand_logo", mBrandLogo);
                    }

                    // エリアIDにはタグのpathnameを使う
                    args.putString("extras_area_id", item.getPathname());
                    args.putString("extras_area_name", item.getName());
                    // The follow flag is forwarded in every mode.
                    args.putBoolean("extras_follow", mFollow);

                    fragment.setArguments(args);

                    ((EFBaseActivity) getActivity()).showFragment(fragment);
                }
            }
        });

        // mAdapter is created in onCreate and outlives the view, so returning from the back stack
        // finds rows already loaded and onResume skips the request.
        mList.setAdapter(mAdapter);

        setupListeners();

        return rtnView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the adapter, the listeners and the view fields; showList checks mList for null,
        // so a response that arrives after this updates only the adapter.
        mList.getRefreshableView().setAdapter(null);
        mList.setAdapter(null);

        mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        mList.setOnScrollListener(null);
        mList.setOnItemClickListener(null);

        mList = null;

        mGroupBody = null;
        mGroupEmpty = null;
        mGroupLoading = null;
        mFooterLoading = null;
        mFooterBottom = null;
    }

    /**
     * Lifecycle
     */
    @Override
    public void onStart() {
        super.onStart();
        // Hides the tab menu while this fragment is started; onStop shows it again, so the two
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

        // The loading panel is shown only when there are no rows yet or a pull refresh is running.
        if (adapterIsEmpty() || mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
        }

        if (adapterIsEmpty()) {
            // Handed-over children are drawn directly with no network call; otherwise the tags
            // request is made.
            if (mChildTags != null) {
                showList(mChildTags);
            } else {
                requestListData();
            }
        } else {
            // Rows are already present, for example after coming back from a pushed fragment, so
            // the body is shown at once.
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            mGroupEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }

    /**
     * Action & Lisner
     */
    private void requestListData() {
        // mLoading is cleared in showList, which both the success and the failure paths of the
        // listener reach.
        mLoading = true;
        mEndOfFile = false;

        // On a pull refresh the cached response for this endpoint is cleared first, so the request
        // does not return the old data.
        if (mPullToRefresh) {
            mClient.clearEndpoint(mRequestURL.getClearUrl());
        }

        mRequestURL.putParam("limit", mLimitRquest);
        mClient.requestFastGet(mRequestURL.getGetUrl(), TagsTreeModel.class, mAreaListListener);
    }

    /**
     * Listener
     */
    private void setupListeners() {
        // On failure the list is marked finished and showList(null) runs, which leaves the rows as
        // they are but clears mLoading and swaps the loading panel for the body or the empty view.
        mAreaListListener = new FailOverOnLoadListener<TagsTreeModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                mEndOfFile = true;
                showList(null);
            }

            @Override
            public void onLoad(String url, TagsTreeModel model) {
                Log.d(TAG, "onLoad()");
                // The response's root tag is not shown; its sorted children become the top-level
                // rows.
                showList(model.getData().getChildrenSorted());
            }
        };
    }

    /**
     * util
     */
    private void showList(List<TagsListModel.TagsData> list) {
        // A null list adds nothing but still falls through to the view updates below.
        if (list != null) {
            if(mPullToRefresh) {
                mEndOfFile=false;
                mAdapter.clear();
            }

            // Becomes true once the list holds at least one item.
            boolean even = false;
            // Flattens one level: [A(a1, a2), B] adds the rows A, a1, a2, B after any rows already
            // present, unless a refresh cleared them. Grandchildren are not added here; they are
            // reached by tapping a child row.
            for (TagsListModel.TagsData item : list) {
                mAdapter.add(item);
                // 子タグがあれば続けて追加する
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    for (TagsListModel.TagsData item2 : item.getChildren()) {
                        mAdapter.add(item2);
                    }
                }
                even = true;
            }

            // In one-request mode the list is always marked finished. In paging mode 120 top-level
            // rows against a limit of 500 marks the end, and an empty list does too. Only
            // top-level items are counted, not the children added above.
            if (even && ! mOnceRequest) {
                if (mLimitRquest > list.size()) {
                    mEndOfFile = true;
                }
            } else {
                mEndOfFile = true;
            }
        }

        mLoading = false;
        mAdapter.notifyDataSetChanged();

        // mList is null once the view is destroyed, and then only the adapter is updated.
        if (mList != null) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);

            if (adapterIsEmpty()) {
                mGroupEmpty.setVisibility(View.VISIBLE);
            } else {
                mGroupEmpty.setVisibility(View.GONE);
            }
            mFooterLoading.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE : View.GONE);

            // Resets the refresh flag and stops the pull animation only after the new rows are in
            // place.
            if (mPullToRefresh) {
                mPullToRefresh = false;
                mList.onRefreshComplete();
            }
        }
    }

    /**
     * ListView のAdapter チェック
     */
    private boolean adapterIsEmpty() {
        // A null adapter counts as empty, so onResume and onScroll can call this before anything
        // is loaded.
        return !(mAdapter != null && mAdapter.getCount() > 0);
    }


}
