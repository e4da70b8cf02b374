/*
 * Shows the server's brand list with a follow toggle per row, in one of two modes picked from the
 * fragment arguments: INIT, with a title and the host's submit button, or SETTING. onCreate builds
 * the clients and the adapter, onCreateView builds the request URL and views, and setupListeners
 * creates the load callbacks that requestListData relies on. onResume starts a load when the
 * adapter is empty; the list callback sorts the rows, appends them, and switches between the
 * loading, body and empty groups. Follow taps pass through judgeToChangeFollowing, which queues
 * follow requests, and onPause saves the follow state and refresh flags to settings.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.base.EFBaseInitActivity;
import com.quanovo.staffsnap.model.BrandAdapter;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.BrandListModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

public class BrandListFragment extends EFBaseFragment {
    private static final String TAG = "BrandListFragment";
    public static final String EXTRA_SHOW_TITLE = "extra_show_title";
    public static final String EXTRA_SHOW_MENU = "extra_show_menu";

    /**
     * Only EXTRAS_MODE_INIT selects INIT. Any other value, or no value at all, gives SETTING.
     */
    public static final String EXTRAS_MODE = "extras_mode";
    public static final String EXTRAS_MODE_INIT = "extras_mode_init";
    public static final String EXTRAS_MODE_SETTING = "extras_mode_setting";
    public static final String EXTRAS_TITLE = "extras_title";

    /**
     * In INIT the host activity is cast to EFBaseInitActivity or InitActivity to drive its submit
     * button, so INIT needs such a host.
     */
    private enum Mode {INIT, SETTING};
    private BrandAdapter mAdapter;
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    private ViewGroup mGroupEmpty;
    private ViewGroup mFooterLoading;
    private ViewGroup mFooterBottom;
    private PullToRefreshListView mList;
    private boolean mPullToRefresh;
    /**
     * Set on every follow decision, including refused ones, and saved in onPause as
     * need_to_refresh_brand_follow.
     */
    private boolean mIsDirty = false;
    private boolean mEnableTitle = true;
    private boolean mEnableMenu = true;
    private boolean mEnableRefreash = true;
    private boolean mEndOfFile;
    /**
     * Guards against overlapping loads. It is set in requestListData and cleared by both load
     * callbacks.
     */
    private boolean mLoading;
    /**
     * When true, the whole list comes from a single request, so scroll paging and the footer
     * spinner stay off.
     */
    private boolean mOnceRequest;
    /**
     * Sent as the "limit" parameter. When paging, a reply with fewer rows than this marks the end
     * of the data.
     */
    private int mLimitRquest;
    /**
     * Set after any follow or unfollow. onPause then flags the blog, news and coupon lists for
     * refresh.
     */
    private boolean mReloadNew = false;
    private NewStatusManager mNewNewsMan, mNewCouponMan;

    private Mode mMode;
    private String mTitle;
    private JsonCacheManager mClient;
    private HttpImageCacheManager mHICM;
    private RequestPoolManager mRPM;
    private FailOverOnLoadListener<BaseCacheModel> mBrandFollowListener;
    private FailOverOnLoadListener<BrandListModel> mBrandListListener;
    private AppSettingManager mSetting;

    private RequestUrlUtil mRequestURL;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
        mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
        mSetting = new AppSettingManager(getActivity().getApplicationContext());
        mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);

        // mOnClickFollowListener is a field initializer, so it already exists when the constructor
        // passes it here.
        mAdapter = new BrandAdapter(
                getActivity(),
                R.layout.list_row_brand_follow,
                mOnClickFollowListener,
                mHICM,
                mRPM);

        // Default when the fragment has no arguments, which leaves mTitle null.
        mMode = Mode.SETTING;

        Bundle arg = getArguments();

        if (arg != null) {
            mEnableTitle = arg.getBoolean(EXTRA_SHOW_TITLE, true);
            mEnableMenu = arg.getBoolean(EXTRA_SHOW_MENU, true);
            String mode = arg.getString(EXTRAS_MODE);

            if (EXTRAS_MODE_INIT.equals(mode)) {
                mMode = Mode.INIT;
                mTitle = arg.getString(EXTRAS_TITLE);
            } else { // EXTRAS_MODE_SETTING or others
                mMode = Mode.SETTING;
                mTitle = null;
            }
        }
        
        // These assignments run after the arguments are parsed, so they override EXTRA_SHOW_MENU.
        // With refresh off and mOnceRequest set, the list loads once, without pull-to-refresh or
        // paging.
        mEnableMenu = false;
        mEnableRefreash = false;
        mOnceRequest = true;
        // The new-status managers are created only outside INIT.
        if (Mode.INIT != mMode) {
            mNewNewsMan = new NewStatusManager(getActivity(), "pref_new_news_manager", 172800000L);
            mNewCouponMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 1209600000L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL is rebuilt each time the view is created. It asks for follow state and up to
        // 2000 brands.
        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLBrandsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("with", "follow");
        mLimitRquest = 2000;
        mRequestURL.putParam("limit", mLimitRquest);

        View ret = inflater.inflate(R.layout.fragment_brand_list, container, false);

        // The view starts on the loading group. The body and empty groups stay hidden until a load
        // callback switches them.
        mGroupLoading = (ViewGroup)ret.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);
        mGroupBody = (ViewGroup)ret.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);
        mGroupEmpty = (ViewGroup)ret.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        // In INIT the header shows the passed title and hides the back button. Outside INIT, with
        // the menu off, back pops the fragment back stack.
        if (mEnableTitle) {
            if (mMode == Mode.INIT) {
                TextView een = (TextView)ret.findViewById(R.id.header_text_title);
                een.setText(mTitle);
            } 
            if (mMode == Mode.INIT || mEnableMenu) {
                ret.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
            } else {
                ret.findViewById(R.id.header_button_back).setOnClickListener(
                        new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        }
                        );
            }
        } else {
            ret.findViewById(R.id.group_title).setVisibility(View.GONE);
        }

        mList = (PullToRefreshListView)ret.findViewById(R.id.fragment_brand_list_list);
        mList.setShowIndicator(false);
        mList.setFadingEdgeLength(0);
        mList.getRefreshableView().setScrollingCacheEnabled(false);

        View footer = inflater.inflate(R.layout.list_footer, null);
        // The footer is added as not selectable, so taps on the spinner or spacer don't count as
        // item clicks.
        mList.getRefreshableView().addFooterView(footer, null, false);
        mFooterLoading = (ViewGroup) footer.findViewById(R.id.list_footer_loading);
        mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE : View.VISIBLE);
        mFooterBottom = (ViewGroup) footer.findViewById(R.id.list_footer_bottom);
        // The bottom spacer shows in INIT or when the menu is enabled. In INIT its height is set
        // to the host's footer height.
        mFooterBottom.setVisibility(mEnableMenu || (Mode.INIT == mMode)  ? View.VISIBLE : View.GONE);
        if (Mode.INIT == mMode) {
            ViewGroup.LayoutParams params = mFooterBottom.getLayoutParams();
            params.height = ((EFBaseActivity)getActivity()).getFooterHeight();
            mFooterBottom.setLayoutParams(params);
        }

        if (mEnableRefreash) {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // If a load is already running, the pull ends at once instead of starting a
                    // second request.
                    if (!mLoading) {
                        mPullToRefresh = true;
                        requestListData();
                    } else {
                        mList.onRefreshComplete();
                    }
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    //Left blank intentionally
                }
            });
        } else {
            mList.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requests more rows only when the last row is visible, the list is non-empty and
                // paging is allowed. With mOnceRequest true this never fires.
                if ((!adapterIsEmpty() && totalItemCount > 0 && (totalItemCount == firstVisibleItem + visibleItemCount)) && !mOnceRequest) {
                    if (!mLoading && !mEndOfFile) {
                        requestListData();
                    }
                }
            }

            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if ((mMode != Mode.INIT) && (mEnableMenu)) {
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if ((mMode != Mode.INIT) && (mEnableMenu)) {
                        }
                        break;
                }
            }
        });

        mList.setAdapter(mAdapter);

        // Viewのクリックは、アダプターのリスナーで拾い上げる
        mList.setClickable(false);

        setupListeners();

        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Clears the adapter and listeners and drops the view references. Load callbacks that
        // arrive later check mList for null before touching views.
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
        // Outside INIT, with the menu off, the host tab menu is hidden while this fragment is
        // started. onStop shows it again.
        if ((mMode == Mode.INIT) || (mEnableMenu)) {
            // none;
        } else if (getActivity() != null) {
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        if ((mMode == Mode.INIT) || (mEnableMenu)) {
            // none;
        } else if (getActivity() != null) {
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // A list-view log entry is sent on every resume, not only the first.
        EverforthSendLog.getInstance().sendView(
                getActivity(),
                SendLogModelBuilder.getListViewLogModel(
                        SLConst.UAConst.Kind.LISTVIEW,
                        SLConst.UAConst.MediaContext.SETTING_FOLLOW_BRAND_LIST,
                        SLConst.UAConst.TriggerOperation.REFRESH,
                        SLConst.UAConst.Resouce.BRAND,
                        ""));

        // Shows the loading group when there is nothing to show yet or a pull refresh is pending.
        if (adapterIsEmpty() || mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
        }

        // Loads only when the list is empty and idle. Returning with rows already present just
        // shows the body, with no new request.
        if (adapterIsEmpty() && !mLoading) {
            requestListData();
        } else if (!mPullToRefresh && !adapterIsEmpty()) {
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
            mGroupEmpty.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The saved value comes from the adapter's current rows, so it reflects toggles the server
        // may not have answered yet.
        mSetting.setBoolean("followed_brand", mAdapter.isFollowingAnyBrands());
        mSetting.setBoolean("need_to_refresh_brand_follow", mIsDirty);
        //最新情報をリフレッシュさせる
        if (mReloadNew) {
            mSetting.setBoolean("need_to_refresh_blog_followbrand", true); // Blog
            mSetting.setBoolean("need_to_refresh_news_follow", true); // News
            mSetting.setBoolean("need_to_refresh_coupon", true); // Coupon

            if (getActivity() != null) {
                ((EFBaseActivity)getActivity()).checkNewStatus(); 
            }
        }

    }

    /**
     * Needs setupListeners to have run first, because mBrandListListener is created there. The GET
     * skips the cache, so each call fetches fresh data.
     */
    private void requestListData() {
        mLoading = true;
        mEndOfFile = false;
        mClient.requestCachelessGet(mRequestURL.getGetUrl(), BrandListModel.class, mBrandListListener);
    }

    /**
     * A null adapter counts as empty, so callers need no separate null check.
     */
    private boolean adapterIsEmpty() {
        return mAdapter == null || mAdapter.getCount() == 0;
    }

    private BrandAdapter.OnClickFollowListener mOnClickFollowListener = new BrandAdapter.OnClickFollowListener() {
        // Returning false refuses the change. Only an unfollow of the last followed row outside
        // INIT returns false. In INIT the unfollow goes ahead but the submit button is disabled.
        @Override public boolean judgeToChangeFollowing(String brandId, boolean wantToFollow) {
            // Counts the rows currently followed, by either flag, before this change is applied.
            // For example, with two followed rows an unfollow is allowed; with one it hits the
            // branch below.
            int i, count, followed;
            boolean retValue = true;
            count = mAdapter.getCount();
            followed = 0;
            for (i = 0; i < count; i++) {
                BrandData bd = mAdapter.getItem(i);
                if (bd.isFollowed() || bd.isFollow()) { followed++;}
             }

            // Set before any refusal, so even a refused unfollow marks the follow list as needing
            // a refresh.
            mIsDirty = true;

            if (wantToFollow) { // follow
                // The follow change is queued in the request pool as a PUT. The list is not
                // reloaded afterwards.
                mRPM.addRquestFollow(
                        AppConfig.getURLBrandFollowBaseForPOST(),
                        brandId,
                        "PUT",
                        "follow",
                        true,
                        "brand_follow");

                mReloadNew = true;
                EverforthSendLog.getInstance().sendAction(
                        getActivity(),
                        SendLogModelBuilder.getActionLogModel(
                                SLConst.UAConst.Kind.FOLLOW,
                                SLConst.UAConst.MediaContext.SETTING_FOLLOW_BRAND_LIST, 
                                SLConst.UAConst.Resouce.BRAND, 
                                brandId));

                // In INIT, following any brand enables the host's submit button.
                if (Mode.INIT == mMode) {
                    ((EFBaseInitActivity)getActivity()).setButtonFooterSubmit(BrandListFragment.this, true);
                }

            } else { // unfollow
                // The count still includes this brand, so 1 means no followed brand would be
                // left: outside the init flow show an error dialog and refuse
                if (followed <= 1) {
                    if (Mode.INIT != mMode) {
                        String errorTxt = getActivity().getResources().getString(R.string.error_followbrand);
                        MessageDialog.showMessage(getActivity().getSupportFragmentManager(), errorTxt);
                        // Returning here skips the log, the queued request and mReloadNew, so a
                        // refused unfollow leaves nothing pending.
                        return false;
                    } else {
                        ((EFBaseInitActivity)getActivity()).setButtonFooterSubmit(BrandListFragment.this, false);
                    }
                }
                EverforthSendLog.getInstance().sendAction(
                        getActivity(),
                        SendLogModelBuilder.getActionLogModel(
                                SLConst.UAConst.Kind.UNFOLLOW,
                                SLConst.UAConst.MediaContext.SETTING_FOLLOW_BRAND_LIST,
                                SLConst.UAConst.Resouce.BRAND,
                                brandId));
                // An unfollow uses the delete base URL but is still sent as PUT, with the follow
                // value false.
                mRPM.addRquestFollow(
                        AppConfig.getURLBrandFollowDeleteBaseForPOST(),
                        brandId,
                        "PUT",
                        "follow",
                        false,
                        "brand_follow");

                mReloadNew = true;

            }
            // Always true at this point. The only refusal is the early return above.
            return retValue;
        }
    };

    private void setupListeners() {
        // Ignores the loaded model and only logs the callback.
        mBrandFollowListener = new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
            @Override public void onLoad(String url, BaseCacheModel base) {
                Log.d(TAG, "mBrandFollowListener\u3000onLoad()");
                //baseは破棄
            }
        };

        mBrandListListener = new FailOverOnLoadListener<BrandListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String errorMessage, int httpResponseCode,
                    boolean isPostAccess) {
                // The parent handling runs first. Then this marks the end of data and clears
                // mLoading, so a later resume or pull can request again.
                super.onFailAccess(url, errorMessage, httpResponseCode, isPostAccess);
                mEndOfFile = true;
                mLoading = false;
                mAdapter.notifyDataSetChanged();
                if (mList != null) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    // The footer spinner is hidden when the list ends or loads in one request, and
                    // also whenever the adapter is empty.
                    mFooterLoading.setVisibility(mEndOfFile || mOnceRequest ? View.GONE : View.VISIBLE);
                    if (adapterIsEmpty()) {
                        mGroupEmpty.setVisibility(View.VISIBLE);
                        mFooterLoading.setVisibility(View.GONE);
                    } else {
                        mGroupEmpty.setVisibility(View.GONE);
                    }
                    if (mPullToRefresh) {
                        mPullToRefresh = false;
                        mList.onRefreshComplete();
                    }
                }
                // Reset outside the view check, so a pull that fails after the view is destroyed
                // doesn't leave the flag set for the next onResume.
                mPullToRefresh = false;
            }

            @Override
            public void onLoad(String url, BrandListModel model) {
                Log.d(TAG, "onLoad()");
                // A pull refresh clears the old rows first, so the reply replaces the list.
                // Otherwise new rows are appended.
                if (mPullToRefresh) {
                    mEndOfFile = false;
                    mAdapter.clear();
                }

                // Scrolls to the top before an empty list is filled.
                if (adapterIsEmpty() && mList != null) {
                    ((ListView)mList.getRefreshableView()).setSelection(0);
                }

                //count : add/followに含まれてる数
                int count, followed;
                count = followed = 0;

                // ソートしてから、リストに追加する

                ArrayList<BrandData> tmpObjects = new ArrayList<BrandData>(model.getData());
                // Sorts a copy by brand name before adding it, so rows appear alphabetically
                // within each reply.
                Collections.sort(tmpObjects, BrandData.brandnameComparator());

                for (BrandData data : tmpObjects) {
                    mAdapter.add(data);
                    count++;

                    // Counts the followed rows in this reply only. INIT uses the count to set the
                    // submit button.
                    if ((data.isFollowed() || data.isFollow())) {
                        followed ++;
                    }
                }

                mLoading = false;

                //取得数がLIMIT以下の時は、追加がない
                if (count > 0 && !mOnceRequest) {
                    if (mLimitRquest > model.getData().size()) {
                        mEndOfFile = true;
                    }
                } else {
                    mEndOfFile = true;
                }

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
                    if (mPullToRefresh) {
                        mPullToRefresh = false;
                        mList.onRefreshComplete();
                    }

                    // In INIT, submit is enabled only if the loaded reply has at least one
                    // followed brand.
                    if (mMode == Mode.INIT) {
                        if (followed > 0) {
                            ((InitActivity)getActivity()).setButtonFooterSubmit(BrandListFragment.this, true);
                        } else {
                            ((InitActivity)getActivity()).setButtonFooterSubmit(BrandListFragment.this, false);
                        }
                    }

                }
                // Cleared even when the view is gone, matching onFailAccess.
                mPullToRefresh = false;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, so key events are never consumed here.
        return false;
    }
}
