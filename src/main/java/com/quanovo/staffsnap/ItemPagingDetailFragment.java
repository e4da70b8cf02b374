/*
 * Shows a horizontally swiped pager of item detail pages, one per item, and loads more items when
 * the user pulls past the last page. onCreate takes the first batch of items from the static
 * ActivityBridgeData hand-off and the paging settings from the arguments. onCreateView attaches
 * SwipePhotoPagingAdapter, whose instantiateItem builds each page, registers a ViewHolder in
 * mViewHolders by position and calls requestDetailInfo to fetch missing products and like state.
 * setImages then merges product images into the page's inner PagingAdapter and adds page dots to a
 * RadioGroup. Fields such as mCurrentItemData, mPosition, mOffSetPosition, mSlideOpen and
 * mPagePosison carry the selected page, its drawer and its inner image page between onPageSelected
 * and instantiateItem.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.libv2.view.PagingListView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.ItemDetailModel;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.model.ItemListModel.ItemData;
import com.quanovo.staffsnap.model.PowertypeData;
import com.quanovo.staffsnap.model.ProductData;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.ScanLogManager;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment of item detail
 */

public class ItemPagingDetailFragment extends EFBaseFragment{

    /**
     * Log tag used by the fragment and by SwipePhotoPagingAdapter; PagingAdapter declares its own.
     */
    private static final String TAG = "ItemDetailFragment";

    /* mode of screen */
	public static final String EXTRA_MODE				= "extra_mode";
	/**
	 * Values accepted for EXTRA_MODE. onCreate maps each one to a Mode constant, and any other
	 * value leaves mMode null; of the modes, only SCAN changes behaviour here, by disabling
	 * pull-to-refresh.
	 */
	public static final String EXTRAS_MODE_FOLLOW		= "extras_mode_follow";
	public static final String EXTRAS_MODE_ALL			= "extras_mode_all";
	public static final String EXTRAS_MODE_LIKE			= "extras_mode_like";
    public static final String EXTRAS_MODE_SEARCH       = "extras_mode_search";
    public static final String EXTRAS_MODE_SCAN         = "extras_mode_scan";

    /* extras */
    public static final String EXTRAS_USE_BRIDGE_DATA_FOR_SNAPS      = "extras_use_bridge_data_for_item";
    /**
     * Offset in the server's list at which the handed-over items begin; it is added to the adapter
     * count to get the next "start" parameter.
     */
    public static final String EXTRAS_POSITION_OF_START_OF_HAVING_DATA = "extras_position_of_start_of_having_data";
    /**
     * Index of the page opened first; defaults to 0.
     */
    public static final String EXTRAS_CURRENT_POSITION = "extras_current_position";
    /**
     * When true, an item's own images are not put in its inner pager, and setImages accepts an
     * empty inner adapter instead of one holding at most one image.
     */
    public static final String EXTRAS_SEARCH_COLOR = "search_color";
    /**
     * Base URL for list paging requests; "start" and "limit" are added as params before each
     * request.
     */
    public static final String EXTRAS_GET_URL = "extras_get_url";
    /**
     * Batch size sent as "limit"; defaults to 20 when the argument is absent.
     */
    public static final String EXTRAS_LIMIT_REQUEST       = "extras_limit_request";
    /**
     * When true, pull-up does not request more items. It defaults to true, so paging is off unless
     * the caller passes false, and it is only read in onCreate.
     */
    public static final String EXTRAS_END_OF_FILE = "extras_end_of_file";
    
    /** cache manager client */
    private JsonCacheManager mClient;

    /** cache manager client of images */
    private HttpImageCacheManager mHICM;

    /** ViewPager */
    private PullToRefreshViewPager mViewPager;

    /** Customized adapter */
    private SwipePhotoPagingAdapter<ItemListModel.ItemData> mAdapter;

    /** mode of screen */
    private Mode mMode;

    /** request callback for paging */
    private FailOverOnLoadListener<ItemListModel> mItemPagerListener;

    /** All item data*/
    private ArrayList<ItemListModel.ItemData> mItems;


    /** position of start of having item data list */
    private int mPositionOfStartOfHavingData;

    /**
     * Whether the detail drawer of the selected page is open; instantiateItem reopens the drawer
     * when the selected page is rebuilt while this is true.
     */
    private boolean mSlideOpen;

    /**
     * Position of the page that was selected before the latest onPageSelected call; it is used to
     * find the holder whose drawer and inner pager must be reset when the user moves to another
     * page.
     */
    public int mOffSetPosition;

    /**
     * Inner image page of the selected item. It is updated by the paging listener, restored when
     * the selected page is rebuilt, and reset to 0 when another item is selected.
     */
    private int mPagePosison;

    /**
     * Holders of the pages that currently exist, keyed by pager position. They are added in
     * instantiateItem and removed in destroyItem, and the map is cleared and nulled in
     * onDestroyView.
     */
    private ConcurrentHashMap<Integer, ViewHolder> mViewHolders;

    /** URL of request information of items */
    private RequestUrlUtil mRequestURL;

    /**
     * Last detail request URL built while its item was the selected one.
     */
    private RequestUrlUtil mCurrentRequestURL;


    /**
     * Used to record in settings, under need_to_refresh_item_like, that a like was changed
     * successfully.
     */
    private AppSettingManager mSetting;

    private String mModeString;
    /**
     * Index of the selected page; instantiateItem compares each new page against it.
     */
    private int mPosition;
    private Handler mHandler;
    /**
     * Read from EXTRAS_SEARCH_COLOR; see that constant.
     */
    private boolean mSearchColor;

    /**
     * Value sent as "limit" on each paging request.
     */
    private int mLimitRquest;

    /**
     * Read once from EXTRAS_END_OF_FILE and never changed afterwards.
     */
    private boolean mEndOfFile;

    /**
     * Item on the selected page. The stock, online-store and overlay actions read it, and the
     * detail callbacks compare against it by identity to decide whether to refresh views.
     */
    private ItemListModel.ItemData mCurrentItemData;

    /**
     * Exactly one of body or loading is meant to be visible; the empty group is shown over the
     * body only when the adapter holds no items.
     */
    private ViewGroup mGroupBody;
    private ViewGroup mGroupEmpty;
    private ViewGroup mGroupLoading;

    /**
     * Header title, set to the first brand name of the selected item, or to the default item title
     * when the item has no brands.
     */
    public TextView mTitle;


    /**
     * Builds the managers and the adapter first, then fills the adapter from the hand-off list and
     * reads the paging and mode arguments. The adapter is created here rather than in
     * onCreateView, so its items survive when the view is destroyed and rebuilt.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPositionOfStartOfHavingData = 0;
		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
        mSetting = new AppSettingManager(getActivity());
        mAdapter = new SwipePhotoPagingAdapter<ItemListModel.ItemData>(getActivity(), R.layout.pager_item_paging, mHICM);
        mHandler = new Handler();

		final Bundle sData = getArguments();
		if(sData != null) {
            Log.d(TAG, "has list");
            Log.d(TAG, "items:" + (ActivityBridgeData.items != null));
			// Items arrive through the static ActivityBridgeData field rather than the Bundle. The
			// adapter gets its own copy, and the static field is cleared afterwards so a later
			// screen does not pick up the same list.
			this.mItems = ActivityBridgeData.items;
            // A null hand-off list gives an empty adapter. Paging adds go to the copy, not to
            // mItems.
            ArrayList<ItemListModel.ItemData> items = mItems != null ? new ArrayList<ItemListModel.ItemData>(mItems) : new ArrayList<ItemListModel.ItemData>();
            mAdapter.addAll(items);
            mAdapter.notifyDataSetChanged();
            ActivityBridgeData.items = null;
            // Both positions default to 0 when absent.
            this.mPositionOfStartOfHavingData = sData.getInt(EXTRAS_POSITION_OF_START_OF_HAVING_DATA, 0);
            this.mPosition = sData.getInt(EXTRAS_CURRENT_POSITION, 0);
		    this.mModeString = sData.getString(EXTRA_MODE);

            if(EXTRAS_MODE_FOLLOW.equals(mModeString)){
                mMode = Mode.FOLLOW;
            }else if(EXTRAS_MODE_ALL.equals(mModeString)) {
                mMode = Mode.ALL;
            }else if(EXTRAS_MODE_LIKE.equals(mModeString)){
                mMode = Mode.LIKE;
            }else if(EXTRAS_MODE_SEARCH.equals(mModeString)){
                mMode = Mode.SEARCH;
            }else if(EXTRAS_MODE_SCAN.equals(mModeString)){
                mMode = Mode.SCAN;
            }

            // Starting mOffSetPosition at the opening page means that the first swipe away resets
            // that page's drawer and inner pager.
            mOffSetPosition = mPosition;
            mRequestURL = new RequestUrlUtil();
            mRequestURL.setGetUrl(sData.getString(EXTRAS_GET_URL));
            this.mLimitRquest = sData.getInt(EXTRAS_LIMIT_REQUEST, 20);
            this.mEndOfFile = sData.getBoolean(EXTRAS_END_OF_FILE, true);
            this.mSearchColor = sData.getBoolean(EXTRAS_SEARCH_COLOR, false);
		}else {
            Log.d(TAG, "no list");
            mPositionOfStartOfHavingData = 0;
            mCurrentItemData = null;
		}
	}

    /**
     * Returning false leaves every key event unhandled by this fragment.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

    /**
     * The view starts with only the loading group visible. onResume or the first paging response
     * then shows the body.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_detail, container, false);

        this.mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
        this.mGroupLoading.setVisibility(View.VISIBLE);

        this.mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
        this.mGroupBody.setVisibility(View.GONE);

        this.mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
        this.mGroupEmpty.setVisibility(View.GONE);

        mTitle = (TextView) view.findViewById(R.id.header_text_title);

        (view.findViewById(R.id.header_button_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Recreated for each view because onDestroyView clears and nulls it.
        mViewHolders = new ConcurrentHashMap<Integer, ViewHolder>();
        mViewPager = (PullToRefreshViewPager) view.findViewById(R.id.fragment_item_detail_viewpager);

        if(Mode.SCAN == mMode){
            mViewPager.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        // Pull-down does no reload; it only ends the refresh gesture.
        mViewPager.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ViewPager>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ViewPager> refreshView) {
                Log.d(TAG, "onPullDownToRefresh()");
                mViewPager.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ViewPager> refreshView) {
                Log.d(TAG, "onPullUpToRefresh");
                // For example, with an offset of 40 and 20 items already loaded, the request asks
                // for start=60 and limit=20. mItemPagerListener handles the response; it is
                // created by setupListeners before this method returns, and so before any pull can
                // happen.
                if(mRequestURL != null && !mEndOfFile){
                    mRequestURL.putParam("start",getCurrentStart());
                    mRequestURL.putParam("limit", mLimitRquest);
                    mClient.requestGet(mRequestURL.getGetUrl(), ItemListModel.class, mItemPagerListener);
                }else{
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    mViewPager.onRefreshComplete();
                }
            }
        });

        mViewPager.getRefreshableView().setAdapter(mAdapter);

        // On each page change, the previous page's drawer, inner pager and dots are reset, and
        // then the newly selected page is wired up.
        mViewPager.getRefreshableView().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(final int position) {
                Log.v(TAG, "onPageSelected position=" + position);

                mCurrentItemData = mAdapter.getItemAtPosition(position);

                mPosition = position;

                if(mViewPager != null){
                    // The holder of the page being left; it is null if that page has already been
                    // destroyed.
                    ViewHolder vh = mViewHolders.get(mOffSetPosition);
                    if(mOffSetPosition != position){
                        if(vh != null) {
                            // The drawer is closed by clicking its handle, in the same way
                            // switchDetailOverlay does it, and the slide button is shown again.
                            if (vh.slidingDrawer != null && vh.slidingDrawer.isOpened()) {
                                if (vh.itemOverlay != null) {
                                    vh.itemOverlay.hide();
                                }
                                if (vh.groupSlidingHandle != null) {
                                    vh.groupSlidingHandle.performClick();
                                }
                                if(vh.button != null) {
                                    vh.button.setVisibility(View.VISIBLE);
                                }
                            }
                            // The inner pager goes back to its first image, and its listener is
                            // removed so the page being left no longer writes mPagePosison.
                            // check(0) relies on setImages giving each dot an id equal to its
                            // index.
                            if(vh.pagingListView != null) {
                                vh.pagingListView.setNowPage(0);
                                mPagePosison = 0;
                                vh.radioGroup.check(0);
                                vh.pagingListView.setOnPagingListener(null);
                            }
                        }
                        mSlideOpen = false;
                    }
                    mOffSetPosition = position;
                    // If the new page has not been instantiated yet, there is no holder, and
                    // instantiateItem does this wiring itself because mPosition now equals its
                    // position.
                    ViewHolder nextVh = mViewHolders.get(position);
                    if(nextVh != null) {
                        // setImages only merges product images when the inner adapter is still
                        // small, so calling it again for an already merged page adds nothing.
                        setImages(nextVh);

                        if(nextVh.adapter != null){
                            nextVh.adapter.notifyDataSetChanged();
                        }
                        if(nextVh.buttonLike != null) {
                            // A null like state shows as unchecked.
                            nextVh.buttonLike.setChecked(mCurrentItemData.isLike() != null ? mCurrentItemData.isLike() : false);
                            nextVh.buttonLike.setEnabled(true);
                        }

                        final RadioGroup rg = nextVh.radioGroup;

                        // Keeps mPagePosison and the checked dot in step with the inner image
                        // scrolling of the selected page.
                        nextVh.pagingListView.setOnPagingListener(new PagingListView.OnPagingListener() {

                            @Override
                            public void onNextListLoad(int _nowPage) {
                            }

                            @Override
                            public void onScrollFinish(int _nowPage) {
                                    mPagePosison = _nowPage;
                                    rg.check(_nowPage);
                            }

                            @Override
                            public void onScrollStart(int _nowPage) {
                            }
                        });

                        if(mCurrentItemData.getBrands() != null && mCurrentItemData.getBrands().size() > 0){
                            mTitle.setText(mCurrentItemData.getBrands().get(0).getName());
                        }else{
                            mTitle.setText(getString(R.string.title_item));
                        }
                    }
                }
            }
        });

        // An opening position beyond the loaded items leaves no selected item.
        mCurrentItemData = mPosition < mAdapter.getCount() ? mAdapter.getItemAtPosition(mPosition) : null;

        // The opening page's title, drawer and inner page are set up in instantiateItem, because
        // mPosition equals its position.
        mViewPager.getRefreshableView().setCurrentItem(mPosition);

        // Must run before any pull-up, since onPullUpToRefresh passes mItemPagerListener to the
        // request.
        setupListeners();
        return view;
    }

    /**
     * Detaches the adapter and drops view references, while the adapter and its items stay for the
     * next onCreateView. Callbacks that arrive later see mViewPager as null and skip view updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mViewPager != null){
            mViewPager.getRefreshableView().setAdapter(null);
            mViewPager= null;
        }
        mGroupBody= null;
        mGroupEmpty = null;
        mGroupLoading = null;
        mCurrentItemData = null;
        if(mViewHolders!= null){
            mViewHolders.clear();
            mViewHolders = null;
        }
    }

    /**
     * Hides the activity's tab menu while this screen is started; onStop shows it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null){
            ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getActivity() != null) {
            ((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(true);
        }
    }

    /**
     * Shows the body as soon as the fragment resumes, without waiting for a paging response.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        mGroupLoading.setVisibility(View.GONE);
        mGroupBody.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the products (with powertype instances) and the like state of an item when either is
     * still null; nothing is sent when both are known. The work runs under the item's lock, which
     * setImages and destroyItem also take. The "with" parameter is
     * "product,powertypeinstance,like" when both are missing, "product,powertypeinstance" when
     * only products are missing, and "like" when only the like state is missing.
     */
    private void requestDetailInfo(final ViewHolder viewHolder){
        final ItemData itemData = viewHolder.itemData;
        if(itemData != null) {
            synchronized (itemData) {
                boolean requestProducts;
                if (itemData.getProducts() == null) {
                    requestProducts = true;
                } else {
                    requestProducts = false;
                }
                boolean requestLike;
                if (itemData.isLike() == null) {
                    requestLike = true;
                    // The like button stays disabled until the server's like state arrives.
                    viewHolder.buttonLike.setEnabled(false);
                } else {
                    requestLike = false;
                }
                if (requestProducts || requestLike) {
                    RequestUrlUtil requestURL = new RequestUrlUtil();
                    requestURL.setUrl(AppConfig.getURLItemDetailBaseForGET() + itemData.getId());
                    requestURL.putParam("_execution_mode", "production");

                    StringBuffer param = new StringBuffer("");
                    if (requestProducts) {
                        param.append("product,").append("powertypeinstance");
                    }
                    if (requestLike) {
                        // A comma is added only when the product part is already present.
                        if (!"".equals(param.toString())) {
                            param.append(",");
                        }
                        param.append("like");
                    }
                    requestURL.putParam("with", param.toString());
                    // Identity comparison: this holds only while the same ItemData object is the
                    // selected item.
                    if (itemData == mCurrentItemData) {
                        mCurrentRequestURL = requestURL;
                    }

                    final boolean wantProducts = requestProducts;
                    final boolean wantLike = requestLike;
                    // The cacheless request means the like state and products come from the server
                    // rather than the JSON cache.
                    mClient.requestCachelessGet(requestURL.getGetUrl(), ItemDetailModel.class, new FailOverOnLoadListener<ItemDetailModel>(getActivity(), mClient) {
                        @Override
                        public void onLoad(String url, ItemDetailModel model) {
                            Log.d(TAG, "onLoad()");
                            ItemData fetched = model.getData();
                            // Fetched values are always stored on the item, but views are
                            // refreshed only when it is still the selected item; otherwise
                            // onPageSelected applies them later. If destroyItem has cleared the
                            // holder in the meantime, the null itemData, adapter and buttonLike
                            // make setImages and the checks here skip the view updates.
                            synchronized (itemData) {
                                if (wantProducts) {
                                    itemData.setProducts(fetched.getProducts());
                                    if (itemData == mCurrentItemData) {
                                        setImages(viewHolder);
                                        if (viewHolder.adapter != null) {
                                            viewHolder.adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                if (wantLike) {
                                    itemData.setLike(fetched.isLike());
                                    if (itemData == mCurrentItemData && viewHolder.buttonLike != null) {
                                        viewHolder.buttonLike.setEnabled(true);
                                        viewHolder.buttonLike.setChecked(fetched.isLike() != null ? fetched.isLike() : false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the listener for paging responses. On both success and failure it hides loading,
     * shows the body, shows the empty group only when no items are loaded, and ends the refresh.
     * It does nothing to views once the view is destroyed.
     */
    private void setupListeners(){

        mItemPagerListener = new FailOverOnLoadListener<ItemListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String t, int code, boolean isForce) {
                super.onFailAccess(url, t, code, isForce);
                if(mViewPager != null) {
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
            public void onLoad(String url, ItemListModel model) {
                Log.d(TAG, "onLoad()");
                // Each returned item is appended, and the adapter is notified before the view
                // check, so the data stays current even when the view is gone.
                for(final ItemListModel.ItemData item : model.getData()){
                    mAdapter.add(item);
                }
                mAdapter.notifyDataSetChanged();
                if(mViewPager != null) {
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
     * Opens or closes the selected page's detail drawer by clicking its handle. The overlay is
     * filled from mCurrentItemData, the slide button is hidden while the drawer is open, and
     * mSlideOpen is updated. Calls with a null holder, or while the drawer is moving, are ignored.
     */
    private void switchDetailOverlay(ViewHolder vh){
        if(vh != null && !vh.slidingDrawer.isMoving()){
            if(vh.slidingDrawer.isOpened()){
                vh.itemOverlay.hide();
                vh.groupSlidingHandle.performClick();
                vh.button.setVisibility(View.VISIBLE);
                mSlideOpen = false;
            }else{
                vh.itemOverlay.show(mCurrentItemData);
                vh.groupSlidingHandle.performClick();
                vh.button.setVisibility(View.GONE);
                mSlideOpen = true;
            }
        }
    }

    /**
     * For example, with the hand-off starting at offset 40 and 25 items loaded, the next request
     * starts at 65.
     */
    private int getCurrentStart(){
        return mPositionOfStartOfHavingData + mAdapter.getCount();
    }

    private boolean adapterIsEmpty(){
        return (mAdapter == null || mAdapter.getCount() == 0);
    }

    /**
     * Adds the images of every product's powertypes to the page's inner adapter, skipping any
     * whose file name (the last "/" segment, e.g. "c.jpg" from "a/b/c.jpg") is already present,
     * then adds one page dot per image. It runs only when products are loaded and the inner
     * adapter holds at most one URL (none when mSearchColor is set), so later calls after a larger
     * merge do nothing.
     */
    private void setImages(ViewHolder viewHolder){
        ItemData modeldata = viewHolder.itemData;
        PagingAdapter adapter = viewHolder.adapter;
        RadioGroup rg = viewHolder.radioGroup;

        if(modeldata != null){
            synchronized (modeldata) {
                if (modeldata.getProducts() != null && adapter != null && adapter.getCount() <= (mSearchColor ? 0 : 1)) {

                    /* Save file names of the item's images*/
                    ArrayList<String> images = new ArrayList<String>();
                    // The item's own image names are added first, so identical product images are
                    // skipped. In color search they are not added, since those images are not
                    // shown then. A URL without "/" adds a null name.
                    if (!mSearchColor && modeldata.getImages() != null) {
                        for (ImageData id : modeldata.getImages()) {
                            String[] words = id.getUrl().split("/");
                            String image = null;
                            if (words != null && words.length > 1) {
                                image = words[words.length - 1];
                            }
                            images.add(image);
                        }
                    }

                    /* Add images of powertypes of products that are not added yet*/
                    ArrayList<ProductData> products = modeldata.getProducts();
                    for (final ProductData pd : products) {
                        ArrayList<PowertypeData> powertypes = pd.getPowertypes();
                        for (PowertypeData pt : powertypes) {
                            for (ImageData imageData : pt.getImages()) {
                                String[] words = imageData.getUrl().split("/");
                                String imageName = null;
                                if (words != null && words.length > 1) {
                                    imageName = words[words.length - 1];
                                }
                                // Null or empty names are never added.
                                if (imageName != null && !"".equals(imageName)) {
                                    if (!images.contains(imageName) && adapter != null) {
                                        adapter.add(imageData.getUrl());
                                        images.add(imageName);
                                    }
                                }
                            }
                        }
                    }

                    if (rg != null) {
                        // Dots are built only for two or more images. Their size scales with
                        // display width: for example, 720 px wide gives 720 * 16 / 320 = 36 px.
                        if (adapter.getCount() > 1) {
                            int size = ((EFBaseActivity) getActivity()).getDisplayWidth() * 16 / 320;
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RadioButton rb = new RadioButton(getActivity());
                                rb.setButtonDrawable(R.drawable.icon_paging);
                                // Dots are disabled, so they only show the position and cannot be
                                // tapped.
                                rb.setEnabled(false);
                                // The id equals the image index, which lets check(n) select the
                                // dot for image n.
                                rb.setId(i);
                                if (i == 0) {
                                    rb.setChecked(true);
                                }
                                if (rg != null) {
                                    rg.addView(rb, layoutParams);
                                }
                            }
                            if (rg != null) {
                                rg.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Screen modes parsed from EXTRA_MODE; in this fragment only SCAN is acted on.
     */
    public enum Mode {
        FOLLOW,
        ALL,
        LIKE,
        SEARCH,
        SCAN,
    }

    /**
     * Toggles the drawer of the page whose ViewHolder instantiateItem stored as the tag of its
     * slide button.
     */
    private OnClickListener mDetailOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switchDetailOverlay((ViewHolder)v.getTag());
        }
    };

    /**
     * Pager adapter for the outer item pages. Each instantiated page wires its like, stock,
     * online-store and slide controls, fills an inner PagingAdapter with images, registers a
     * ViewHolder, and requests any missing detail data.
     */
    public class SwipePhotoPagingAdapter<T> extends PagerAdapter {

        private ArrayList<T> mList;
        private HttpImageCacheManager mHICM;
        private Context mContext;
        private int mLayoutResource;
        private LayoutInflater mInflater;

        public SwipePhotoPagingAdapter(Context context, int layout, HttpImageCacheManager hicm) {
            this.mContext = context;
            this.mList = new ArrayList<T>();
            this.mLayoutResource = layout;
            this.mHICM = hicm;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view itself as the key object, so equality
            // with the view identifies the page.
            return view.equals((View) object);
        }

        /**
         * Appends without notifying; callers call notifyDataSetChanged afterwards.
         */
        public void add(T item){
            this.mList.add(item);
        }

        /**
         * Replaces the backing list with the given list instead of appending to it.
         */
        public void addAll(ArrayList<T> list){
             this.mList = list;
        }

        public T getItemAtPosition(int position){
            // An out-of-range position throws from ArrayList.get, so callers check the count
            // first, as onCreateView does.
            return mList != null ? mList.get(position) : null;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            final T item = mList.get(position);

            Log.d(TAG, "instantiateItem() item: " + item);

            ItemData modeldata = null;
            // Only ItemData items get detail views; for any other type, modeldata stays null.
            if (item instanceof ItemData) {
                modeldata = (ItemData) item;
            }

            ViewPager pager = (ViewPager) container;

            View root = mInflater.inflate(mLayoutResource, pager, false);

            final ToggleButton buttonLike = ((ToggleButton)root.findViewById(R.id.detail_detail_button_like));
            buttonLike.setChecked(modeldata.isLike() != null ? modeldata.isLike() : false);

            final ItemData data = modeldata;
            // The like change is applied to the item first, then sent as a PUT with like "true" or
            // "false". On a failed access, both the button and the item are set back. A response
            // whose status is not "OK" sets back only the item's like flag.
            buttonLike.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final boolean isChecked = ((ToggleButton)view).isChecked();
                    final String id = data.getId();
                    data.setLike(isChecked);
                    final ItemData itemData = data;
                    String url = AppConfig.getURLItemLikeBaseForPOST() + id;
                    final HashMap<String, String> parms = new HashMap<String, String>();
                    if (isChecked) {
                        Log.d(TAG, "checked");
                        parms.put("like", "true");
                    } else {
                        Log.d(TAG, "unchecked");
                        parms.put("like", "false");
                    }
                    mClient.requestPut(url, BaseCacheModel.class, parms, new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
                        @Override
                        public void onFailAccess(String url, String t, int code, boolean isForce) {
                            super.onFailAccess(url, t, code, isForce);
                            buttonLike.setChecked(!isChecked);
                            if(data != null){
                                data.setLike(!isChecked);
                                data.setLiked(isChecked==false);
                            }
                        }

                        @Override
                        public void onLoad(String url, BaseCacheModel model) {
                            if (model != null && "OK".equals(model.getStatus())) {
                                Log.d(TAG, "like updated");
                                // Records in settings that a like was changed successfully.
                                mSetting.setBoolean("need_to_refresh_item_like", true);
                            } else {
                                itemData.setLike(isChecked==false);
                            }
                        }
                    });
                }
            });


            // Opens the stock variation list for the selected item. The item goes through
            // ActivityBridgeData, and its id and first brand id (null when it has no brands) go in
            // the Bundle.
            root.findViewById(R.id.pager_detail_button_stock).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new StockVariationListFragment();
                    Bundle bundle = new Bundle();
                    ActivityBridgeData.itemData = mCurrentItemData;
                    bundle.putString("extras_item_id", mCurrentItemData.getId());
                    bundle.putString("extras_brand_id", mCurrentItemData.getBrands() != null && mCurrentItemData.getBrands().size() > 0 ? mCurrentItemData.getBrands().get(0).getId() : null);
                    fragment.setArguments(bundle);
                    ((EFBaseActivity)getActivity()).showFragment(fragment);
                }
            });

            // Opens the item's URL in the in-app browser titled with its product name. It adds the
            // extra_append_url_params key only when the scan log contains the item id.
            root.findViewById(R.id.pager_detail_button_onlinestore).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "buy url:" + mCurrentItemData.getUrl());
                    InAppBrowzerFragment fragment = new InAppBrowzerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_menu", false);
                    bundle.putString("title", mCurrentItemData.getProduct_name());
                    bundle.putString("url", mCurrentItemData.getUrl());

                    ScanLogManager scanLogManager = new ScanLogManager(getActivity(), "pref_scan_item_manager");

                    if(scanLogManager.hasScanId(mCurrentItemData.getId())) {
                        bundle.putString("extra_append_url_params", "");
                    }

                    fragment.setArguments(bundle);
                    ((EFBaseActivity)getActivity()).showFragment(fragment);
                }
            });

            final ImageButton slideButton = ((ImageButton) root.findViewById(R.id.pager_detail_button_slide));
            slideButton.setOnClickListener(mDetailOnClickListener);

            // Shared by the overlay and the inner images: a non-null view toggles the drawer
            // through the slide button's holder, while a null view only sets mSlideOpen without
            // opening anything.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v != null) {
                        mDetailOnClickListener.onClick(slideButton);
                    }else{
                        mSlideOpen = true;
                    }
                }
            };

            SlidingDrawer slidingDrawer = ((SlidingDrawer) root.findViewById(R.id.slidingdrawer));
            ItemOverlay itemOverlay = new ItemOverlay(getActivity(), root, listener);
            ViewGroup groupSlidingHandle = ((ViewGroup) root.findViewById(R.id.handle));

            PagingListView list = (PagingListView)root.findViewById(R.id.pager_pading_list);
            final RadioGroup rg = (RadioGroup) root.findViewById(R.id.pager_page_control);
            /* アダプタをセットする */
            PagingAdapter adapter =new PagingAdapter(mContext, R.layout.pager_paging_simple_photo, mHICM, list, rg, listener);

            // The inner list shows image URLs through PagingAdapter, whose rows take the list's
            // height and whose taps go to the listener above.
            list.setAdapter(adapter);

            final ImageView logoImage = (ImageView)root.findViewById(R.id.detail_brand_image_logo);
            final TextView nameText = (TextView)root.findViewById(R.id.detail_item_name_text);
            final TextView priceText = (TextView)root.findViewById(R.id.detail_item_price_text);
            final TextView sellPriceText = (TextView)root.findViewById(R.id.detail_item_sell_price_text);

            // Any exception while filling the page is logged, and the page is still registered and
            // returned.
            if(modeldata != null) {
                try {
                    // The item's own images come first, and the dots are hidden because setImages
                    // shows them only after adding its dots.
                    if (!mSearchColor) {
                        for (final ImageData id : modeldata.getImages()) {
                            adapter.add(id.getUrl());
                            rg.setVisibility(View.GONE);
                        }
                    }

                    BrandData brandData = null;
                    if (modeldata.getBrands() != null && modeldata.getBrands().size() > 0) {
                        brandData = modeldata.getBrands().get(0);
                    }

                    logoImage.setImageResource(R.drawable.nonimage);

                    // The placeholder stays when the first brand has no image at index 3;
                    // otherwise the thumbnail form of that image's URL is loaded into the logo.
                    if (brandData != null && brandData.getImageData(3) != null) {
                        final String baseImage = brandData.getImageData(3).getUrl();
                        final String requestImage = S3ImageUrl.changeToThumbImage(baseImage);
                        mHICM.request(requestImage, logoImage, R.anim.image_faidin);
                    }

                    nameText.setText(modeldata.getProduct_name());

                    // Not on sale: the sell price is shown with its tax label and the sale line is
                    // hidden. On sale: the sell price is struck through and the sale price is
                    // shown in red below it. %1$,3d groups digits, so 12800 prints as "12,800". A
                    // null price prints dashes.
                    if(modeldata.isOn_sale() == false) {


                        if (modeldata.getSell_price() != null) {
                            priceText.setText(String.format("¥%1$,3d（税込）", modeldata.getSell_price()));
                        } else {
                            priceText.setText("¥---");
                        }
                        sellPriceText.setVisibility(View.GONE);

                    }else{
                        if (modeldata.getSell_price() != null) {
                            priceText.setText(String.format("¥%1$,3d ", modeldata.getSell_price()));
                        } else {
                            priceText.setText("¥---");
                        }
                        TextPaint paint = priceText.getPaint();
                        paint.setFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        paint.setAntiAlias(true);

                        if (modeldata.getSale_price() != null) {
                            sellPriceText.setText(String.format("セール価格 ¥%1$,3d（税込）", modeldata.getSale_price()));
                        } else {
                            sellPriceText.setText("セール価格 ¥---");
                        }

                        sellPriceText.setTextColor(0xFFFF0000);
                        sellPriceText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "項目がありません。", e);
                }
            }

            // Storing the holder as the slide button's tag lets mDetailOnClickListener find it.
            ViewHolder viewHolder = new ViewHolder(modeldata, slideButton, slidingDrawer, itemOverlay, groupSlidingHandle, list, adapter, rg, buttonLike);
            slideButton.setTag(viewHolder);
            if(mViewHolders != null) {
                mViewHolders.put(position, viewHolder);
            }

            // If products were loaded by an earlier instance of this page, they are merged here
            // right away.
            setImages(viewHolder);

            adapter.notifyDataSetChanged();
            list.setNowPage(0);

            // The selected page repeats the onPageSelected wiring here, because onPageSelected
            // found no holder when this page did not yet exist. It restores the drawer and inner
            // image page and sets the title.
            if(mPosition == position){
                if(mSlideOpen){
                    switchDetailOverlay(viewHolder);
                }
                list.setNowPage(mPagePosison);
                rg.check(mPagePosison);
                list.setOnPagingListener(new PagingListView.OnPagingListener() {

                    @Override
                    public void onNextListLoad(int _nowPage) {
                    }

                    @Override
                    public void onScrollFinish(int _nowPage) {
                        mPagePosison = _nowPage;
                        rg.check(_nowPage);
                    }

                    @Override
                    public void onScrollStart(int _nowPage) {
                    }
                });

                if(modeldata.getBrands() != null && modeldata.getBrands().size() > 0){
                    mTitle.setText(modeldata.getBrands().get(0).getName());
                }else{
                    mTitle.setText(getString(R.string.title_item));
                }
            }

            // The page is added to the pager before requestDetailInfo runs, so its callback can
            // update a view that is already attached.
            pager.addView(root, 0);

            /* request information */
            requestDetailInfo(viewHolder);

            return root;
        }

        /**
         * Removes the page and its holder. clear() runs under the item's lock, so a detail
         * callback or setImages never sees a half-cleared holder.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if(mViewHolders != null) {
                ViewHolder viewHolder = mViewHolders.remove(position);
                if(viewHolder != null) {
                    synchronized (viewHolder.itemData) {
                        viewHolder.clear();
                    }
                }
            }
            Log.d("TEST", "vh count:" + mViewHolders.size());
        }
    }

    /**
     * Adapter for the inner vertical image pager of one item page. Each row is as tall as the
     * PagingListView, and tapping a row's image calls the shared drawer listener.
     */
    public class PagingAdapter extends ArrayAdapter<String>{
        private static final String TAG = "PagingAdapter";
        private LayoutInflater mInflater;
        private final HttpImageCacheManager mHICM;
        private final int mResource;
        private final PagingListView mList;
        private final RadioGroup mRg;
        private final OnClickListener mListener;

        public PagingAdapter(Context context, int resource, HttpImageCacheManager HICM,
                             PagingListView list, final RadioGroup rg, OnClickListener listener) {
            super(context, resource);
            this.mInflater = LayoutInflater.from(context);
            this.mResource= resource;
            this.mHICM = HICM;
            this.mList = list;
            this.mRg = rg;
            this.mListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder vh;

            if (view == null) {
                // Rows are sized from mList.getHeight() when created, so the list's current height
                // fixes the row height.
                view = mInflater.inflate(mResource, null);
                vh = new ViewHolder();

                vh.iv = ((InBoxImageView) view.findViewById(R.id.pager_simple_photo_image));

                ViewGroup.LayoutParams params = vh.iv.getLayoutParams();
                params.height = mList.getHeight();
                vh.iv.setLayoutParams(params);
                vh.iv.setmHeight(mList.getHeight());

                view.setTag(vh);

                vh.body = ((ViewGroup) view.findViewById(R.id.pager_simple_photo_body));

                params = vh.body.getLayoutParams();
                params.height = mList.getHeight();
                vh.body.setLayoutParams(params);

            } else {
                vh = (ViewHolder) view.getTag();
            }

            // Each image is tagged with its row position, and the listener is attached again on
            // every bind.
            vh.iv.setTag(Integer.valueOf(position));
            vh.iv.setOnClickListener(mListener);

            String baseImage = getItem(position);
            if(baseImage != null){
                Log.d(TAG, "set image");
                try {

                    // Clearing the old drawable first keeps a reused row from showing the previous
                    // image while the new one loads.
                    vh.iv.setImageDrawable(null);

                    try {
                        String requestImage;
                        // Below API level 11, the thumbnail URL is requested; otherwise the
                        // default-size URL is requested.
                        if (11 > Build.VERSION.SDK_INT) {
                            requestImage = S3ImageUrl.changeToThumbImage(baseImage);
                        } else {
                            requestImage = S3ImageUrl.changeToDefaultImage(baseImage);
                        }
                        mHICM.request(requestImage, vh.iv, R.anim.image_faidin);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            return view;
        }

        private class ViewHolder {
            public ViewGroup body;
            public InBoxImageView iv;
        }
    }

    /**
     * Ties one page's item to its views and inner adapter. onPageSelected, setImages and
     * requestDetailInfo reach the views through it, and clear() releases them when the page is
     * destroyed.
     */
    public class ViewHolder{

        public ItemData itemData;
        public ImageButton button;
        public SlidingDrawer slidingDrawer;
        public ItemOverlay itemOverlay;
        public ViewGroup groupSlidingHandle;
        public PagingListView pagingListView;
        public PagingAdapter adapter;
        public RadioGroup radioGroup;
        public ToggleButton buttonLike;

        public ViewHolder(final ItemData itemData, final ImageButton button, final SlidingDrawer slidingDrawer
                , final ItemOverlay itemOverlay, final ViewGroup groupSlidingHandle, final PagingListView pagingListView,
                          final PagingAdapter adapter, final RadioGroup radioGroup, final ToggleButton buttonLike){
            this.itemData = itemData;
            this.button = button;
            this.slidingDrawer = slidingDrawer;
            this.itemOverlay = itemOverlay;
            this.groupSlidingHandle = groupSlidingHandle;
            this.pagingListView = pagingListView;
            this.adapter = adapter;
            this.radioGroup = radioGroup;
            this.buttonLike = buttonLike;
        }

        /**
         * Removes the click listeners, empties the inner adapter and detaches it from the list,
         * then nulls every field. Callbacks that run later find null fields, and their null checks
         * skip the view updates.
         */
        public void clear(){

            if(button != null){
                button.setOnClickListener(null);
                button = null;
            }

            if(buttonLike != null){
                buttonLike.setOnClickListener(null);
                buttonLike = null;
            }

            this.groupSlidingHandle = null;

            if(adapter != null){
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            if(pagingListView != null){
                pagingListView.setAdapter(null);
                pagingListView.setOnPagingListener(null);
                pagingListView = null;
            }
            adapter = null;
            slidingDrawer = null;
            itemOverlay = null;
            itemData = null;
        }
    }
}
