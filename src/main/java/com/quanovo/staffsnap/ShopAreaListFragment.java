/*
 * Shows a list of areas in a pull-to-refresh list and, on a tap, opens ShopListFragment for that
 * area, in region mode or in brand mode with the brand extras passed on. onCreate reads the
 * arguments and takes any row list left in ActivityBridgeData. onCreateView builds the request
 * URL, the views and the list callbacks, then onResume starts requestListData when the adapter is
 * empty. requestListData either sends a GET or feeds the handed-over rows straight to the same
 * listener, and both paths end in showList. showList fills the adapter and switches between the
 * loading, body and empty groups.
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
import com.quanovo.staffsnap.model.RegionListModel;
import com.quanovo.staffsnap.model.TagsAdapter;
import com.quanovo.staffsnap.model.TagsListModel.TagsData;
import com.quanovo.staffsnap.model.TagsTreeModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ShopAreaListFragment extends EFBaseFragment {
	private static final String TAG = "ShopAreaListFragment";
	
    public static final String EXTRAS_WITH_BRAND = "extras_with_brand";
    public static final String EXTRAS_BRAND_ID = "extras_brand_id";
    public static final String EXTRAS_BRAND_NAME = "extras_brand_name";
    public static final String EXTRAS_BRAND_LOGO = "extras_brand_logo";
    public static final String EXTRAS_FOLLOW = "extras_follow";
	
	//====================
	// Views
	//====================
    private PullToRefreshListView mList;
    private ViewGroup mFooterLoading;
    private ViewGroup mFooterBottom;
    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    private ViewGroup mGroupEmpty;
    private TextView mTitle;
    
    //====================
	// OnLoadListeners
	//====================
    private FailOverOnLoadListener<TagsTreeModel> mAreaListListener;
    private FailOverOnLoadListener<RegionListModel> mRegionListListener;
    
    //====================
  	// Misc.
  	//====================
    private TagsAdapter mAdapter;
    /**
     * Rows handed over through ActivityBridgeData; when non-null they are used instead of a
     * network request.
     */
    private ArrayList<TagsData> mTagsDatas;
    /**
     * mLoading blocks overlapping requests, mPullToRefresh marks a refresh in progress so showList
     * clears the old rows, and mEndOfFile stops further paging.
     */
    private boolean mLoading;
    private boolean mPullToRefresh;
    private boolean mEndOfFile;
    /**
     * While true, the list is treated as complete after the first response: scroll paging never
     * fires and the footer spinner stays hidden.
     */
    private boolean mOnceRequest;
    
    private JsonCacheManager mClient;
    private RequestUrlUtil mRequestURL;
    private HttpImageCacheManager mHICM;
    private AppSettingManager mSetting;
    
    /**
     * Copied from the arguments in onCreate and forwarded to ShopListFragment when a row is
     * tapped.
     */
    public boolean mWithBrand = false;
    public String mBrandId;
    public String mBrandName;
    public String mBrandLogo;
    public boolean mFollow;
    
    private boolean mEnableTitle = true;
    private boolean mEnableMenu = true;
    private boolean mEnableRefreash = true;
    
    /**
     * Page size sent as the "limit" parameter; showList compares the returned row count against it
     * to decide whether more pages may exist.
     */
    private int mLimitRquest;
    
	//====================
    // Life Cycle Methods
    //====================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mClient = JsonCacheManagerBuilder.build(getActivity());
        mHICM = new HttpImageCacheManager(getActivity());
        mSetting = new AppSettingManager(getActivity());
        
        mAdapter = new TagsAdapter(getActivity().getApplicationContext(), R.layout.list_row_simple_allow);
        
        Bundle b = getArguments();
        if (b != null){
        	mWithBrand = b.getBoolean(EXTRAS_WITH_BRAND, false);
        	
        	if (mWithBrand) {
        		mBrandId = b.getString(EXTRAS_BRAND_ID);
        		mBrandName = b.getString(EXTRAS_BRAND_NAME);
        		mBrandLogo = b.getString(EXTRAS_BRAND_LOGO);
        	}
        	mFollow = b.getBoolean(EXTRAS_FOLLOW);
        }
        
        // With both turned off, the back button is shown, the footer bottom is hidden,
        // pull-to-refresh is disabled and the tab menu is hidden between onStart and onStop.
        mEnableMenu = false;
        mEnableRefreash = false;

        mOnceRequest = true;
        mTagsDatas = ActivityBridgeData.tagsDatas;
        // Clearing the shared field means the handed-over rows are consumed once; a later instance
        // finds null and fetches from the network.
        ActivityBridgeData.tagsDatas = null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getV1URLRegionForGET());
        mRequestURL.putParam("_execution_mode", "production");
        // Example: with 500 here, a response of 120 rows would end paging in showList, while
        // exactly 500 would allow another page unless mOnceRequest is set.
        mLimitRquest = 500;
       
        View v = inflater.inflate(R.layout.fragment_shop_regionlist, container, false);
       
        // visible menu button 
        v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
        
        // header info image
        ImageView info = (ImageView)v.findViewById(R.id.header_image_info);
        info.setVisibility(View.GONE);

        mTitle = (TextView)v.findViewById(R.id.header_text_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText("Shop");
        
        mGroupLoading = (ViewGroup)v.findViewById(R.id.group_loading);
        mGroupLoading.setVisibility(View.VISIBLE);
        
        mGroupBody = (ViewGroup)v.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);
        
        mGroupEmpty = (ViewGroup)v.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);
        
        // header back button
        if (mEnableMenu) {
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
        
        // header menu button
        v.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((EFBaseActivity)getActivity()).sideMenuOpen(v);
            }
        });
        
        // setup list stage
        mList = (PullToRefreshListView)v.findViewById(R.id.fragment_shop_regionlist_list);
        mList.setShowIndicator(false);
        mList.setFadingEdgeLength(0);
        View f = inflater.inflate(R.layout.list_footer, null);
        mList.getRefreshableView().addFooterView(f,null,false);
        mFooterLoading = (ViewGroup)f.findViewById(R.id.list_footer_loading);
        // Evaluated before any data arrives; mOnceRequest is already true from onCreate, so the
        // spinner starts hidden.
        mFooterLoading.setVisibility((!mOnceRequest && !mEndOfFile) ? View.VISIBLE : View.GONE);
        mFooterBottom = (ViewGroup)f.findViewById(R.id.list_footer_bottom);
        mFooterBottom.setVisibility(!mEnableMenu ? View.GONE : View.VISIBLE);
        if (!mEnableRefreash) {
        	mList.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        	mList.setOnRefreshListener(new OnRefreshListener2<ListView>(){
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull that arrives while a request is running is closed at once instead of
                    // starting a second request.
                    if (!mLoading) {
                        mPullToRefresh = true;
                        requestListData();
                    } else {
                        mList.onRefreshComplete();
                    }
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
            });
        }
        
        mList.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible; e.g. firstVisibleItem 10 plus
                // visibleItemCount 5 equals totalItemCount 15.
                if (!adapterIsEmpty() && totalItemCount > 0 && totalItemCount == (firstVisibleItem+visibleItemCount)) {
                    if (!mOnceRequest && !mLoading && !mEndOfFile) {
                    	requestListData();
                    }
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE: { if (mEnableMenu) {} } break;
                    case SCROLL_STATE_TOUCH_SCROLL: { if (mEnableMenu) {} } break;
                    default: { } break;
                }
            }
        });
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The item is looked up on the inner ListView, so the click position and the
                // lookup count the same header rows.
                TagsData posted = (TagsData)((ListView)mList.getRefreshableView()).getItemAtPosition(position);
                
                Fragment fragment = new ShopListFragment();
                Bundle bundle = new Bundle();               
                if (!mWithBrand) {
                    bundle.putString("extras_mode", "extras_mode_region");
                } else {
                    bundle.putString("extras_mode", "extras_mode_brand");                  
                    bundle.putString(EXTRAS_BRAND_ID, mBrandId);
                    bundle.putString(EXTRAS_BRAND_NAME, mBrandName);
                    bundle.putString(EXTRAS_BRAND_LOGO, mBrandLogo);
                }

                // The area's pathname is passed as its id; the display name travels separately.
                bundle.putString("extras_area_id", posted.getPathname());
                bundle.putString("extras_area_name", posted.getName());
                bundle.putBoolean(EXTRAS_FOLLOW,mFollow);
                
                fragment.setArguments(bundle);
                ((EFBaseActivity)getActivity()).showFragment(fragment);
            }
        });
        mList.setAdapter(mAdapter);
        
        setupListeners();
        
        return v;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // The adapter and listeners are detached so the list no longer refers to this fragment;
        // nulling mList makes showList skip view updates for a response that arrives after the
        // view is gone.
        mList.getRefreshableView().setAdapter(null);
        mList.setAdapter(null);
        mList.setOnRefreshListener((OnRefreshListener2<ListView>)null);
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
        
        // The tab menu is hidden while this screen is started and shown again in onStop, and both
        // sides check the same mEnableMenu condition.
        if (!mEnableMenu && getActivity() != null) {
        	((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        
        if (!mEnableMenu && getActivity() != null) {
        	((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
                
        // An empty adapter or a pending refresh shows the loading state. A non-empty adapter, for
        // example after returning from the back stack, just shows the existing rows without
        // reloading.
        if (adapterIsEmpty() || mPullToRefresh) {
            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);
            mGroupEmpty.setVisibility(View.GONE);
        }
        if (adapterIsEmpty()) {
            requestListData();
        } else {
        	mGroupLoading.setVisibility(View.GONE);
        	mGroupBody.setVisibility(View.VISIBLE);
        	mGroupEmpty.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event, including Back, unconsumed.
        return false;
    }
    
    //====================
    // Private Methods
    //====================
    private void requestListData() {
        mLoading = true;
        // Reset on every request; showList sets it true again when the response is empty or short,
        // or when mOnceRequest is set.
        mEndOfFile = false;
        
        if (mPullToRefresh) {
            // On a refresh the cached response for this endpoint is dropped first, so the GET
            // returns fresh data instead of the cached copy.
            mClient.clearEndpoint(mRequestURL.getClearUrl());
        }
        
        if ( mTagsDatas == null ) {
            // putParam runs on every request, so "limit" is refreshed rather than accumulated,
            // assuming putParam replaces the value.
            mRequestURL.putParam("limit", mLimitRquest);
            mClient.requestFastGet(mRequestURL.getGetUrl(), TagsTreeModel.class, mAreaListListener);
        } else {
            // The handed-over rows are wrapped as the children of a TagsTreeModel so onLoad
            // handles them exactly like a server reply. The url is null and the call is
            // synchronous, and because mTagsDatas is never reset here, every later request reuses
            // the same rows.
            TagsTreeModel model = new TagsTreeModel();
            TagsData data = new TagsData();
            data.setChildren(mTagsDatas);
            model.setData(data);
            mAreaListListener.onLoad(null, model);
        }
    }

    private void setupListeners() {
        // The listener is created in onCreateView, after mClient exists, and before onResume can
        // call requestListData, which depends on it.
        mAreaListListener = new FailOverOnLoadListener<TagsTreeModel>(this.getActivity(),mClient){
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                // On failure paging ends; null keeps whatever rows are already shown and only ends
                // the loading state.
                mEndOfFile = true;
                showList(null);
            }
            @Override
            public void onLoad(String url, TagsTreeModel model) {
                Log.d(TAG, "onLoad()");
                // The sorted children of the root node become the rows; the root node itself is
                // not shown.
                showList(model.getData().getChildrenSorted());
            }
        };
    }

    private void showList(List<TagsData> list) {
        if(list != null) {
            // A refresh replaces the rows instead of appending to them; a normal load appends.
            if (mPullToRefresh) {
                mEndOfFile = false;
                mAdapter.clear();
            }

            // lastUpdated records whether the response added any row at all.
            boolean lastUpdated = false;
            for(TagsData v : list){
                mAdapter.add(v);
                lastUpdated = true;
            }
            
            // An empty response or single-request mode always ends paging. Otherwise a page
            // shorter than mLimitRquest means nothing more remains, e.g. 120 rows against a limit
            // of 500.
            if (!lastUpdated || mOnceRequest) {
                mEndOfFile = true;
            } else {
                if (mLimitRquest > list.size()) mEndOfFile = true;
            }
        }
        
        // Cleared whether or not data arrived, so a failure does not leave the list blocked from
        // retrying.
        mLoading = false;
        
        // Called after all rows are added, so the list redraws once per response.
        mAdapter.notifyDataSetChanged();
        
        // The same null check also covers the group and footer fields, because onDestroyView nulls
        // them together with mList.
        if (mList != null) {
        	mGroupLoading.setVisibility(View.GONE);
        	mGroupBody.setVisibility(View.VISIBLE);
        	
        	// The empty group appears only when the adapter holds no rows after this update, so a
        	// failed refresh keeps showing the earlier rows.
        	if (adapterIsEmpty()) {
            	mGroupEmpty.setVisibility(View.VISIBLE);
        	} else {
        		mGroupEmpty.setVisibility(View.GONE);
        	}
        	
            mFooterLoading.setVisibility((!mEndOfFile && !mOnceRequest) ? View.VISIBLE : View.GONE);

            // Closes the pull indicator and clears the refresh flag so the next normal load
            // appends again.
            if (mPullToRefresh) {
            	mPullToRefresh = false;
            	mList.onRefreshComplete();
            }
        }
    }
    
    private boolean adapterIsEmpty(){
        // A missing adapter counts as empty, so onResume and onScroll behave as if no rows were
        // loaded.
        if(mAdapter == null || mAdapter.getCount() == 0){
            return true;
        }
        return false;
    }
    
}
