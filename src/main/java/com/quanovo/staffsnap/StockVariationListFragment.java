/*
 * Lists the variations of one item. The rows come either from an item handed over once through
 * ActivityBridgeData or from a single GET of the item detail URL with product and powertype data.
 * showList turns product powertypes whose name starts with "variation." into Variation rows, with
 * each name used once. It also switches between the loading, body and empty panels. The flags
 * mLoading, mEndOfFile and mPullToRefresh are shared by the scroll, refresh and network listeners
 * and showList, and they decide when a request may start. onCreate fixes a one-shot mode without
 * menu or pull-to-refresh, so scroll paging is never triggered. Tapping a row opens
 * StockTabFragment for that variation's product id.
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

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ItemDetailModel;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.model.PowertypeData;
import com.quanovo.staffsnap.model.ProductData;
import com.quanovo.staffsnap.model.Variation;
import com.quanovo.staffsnap.model.VariationAdapter;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class StockVariationListFragment  extends EFBaseFragment {
	private static final String TAG = "ItemVariationListFragment";
	public static final String EXTRAS_ITEM_ID = "extras_item_id";
	public static final String EXTRAS_BRAND_ID = "extras_brand_id";

    private RequestUrlUtil mRequestURL;
    
	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private ViewGroup mFooterBottom;
	private ViewGroup mFooterLoading;
	
	private PullToRefreshListView mList;
	private VariationAdapter mAdapter;
	
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
    private boolean mLoading;
    private boolean mEndOfFile;
    private boolean mPullToRefresh;
	private String mItemId;
	private String mBrandId;
	
	/**
	 * getCurrentStart adds this offset to the adapter count to give the next start position.
	 */
	private int mPositionOfStartOfHavingData;
	private JsonCacheManager mClient;
	/**
	 * showList treats a response with fewer products than this as the last page.
	 */
	private int mLimitRquest;
	
	private ItemListModel.ItemData mItemData;
    
	private boolean mEnableTitle = true; 		// タイトル表示
	private boolean mEnableMenu = true;		// メニュー表示
	private boolean mEnableRefreash = true; 	// リフレッシュ

	/**
	 * When true, one response ends the list: scroll loading is blocked and the footer spinner
	 * stays hidden.
	 */
	private boolean mOnceRequest;
	private FailOverOnLoadListener<ItemDetailModel> mItemDetailListener;
	
	public StockVariationListFragment() {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mClient = JsonCacheManagerBuilder.build(getActivity());
            mHICM = new HttpImageCacheManager(getActivity());
            mSetting = new AppSettingManager(getActivity());
            mAdapter = new VariationAdapter(getActivity(), R.layout.list_row_variation);
            
            Bundle bundle = getArguments();
            if (bundle!=null) {
	            mItemId = bundle.getString(EXTRAS_ITEM_ID);
	            mBrandId = bundle.getString(EXTRAS_BRAND_ID);
            }
            
            // Takes the handed-over item once and clears the static field, so a later instance
            // does not pick up the same data.
            mItemData = ActivityBridgeData.itemData;
            ActivityBridgeData.itemData = null;
            
            // Fixed mode for this screen: a back button instead of the menu, no pull-to-refresh,
            // and a single request.
            mEnableMenu = false;
            mEnableRefreash = false;
            mOnceRequest = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	mRequestURL = new RequestUrlUtil();
    	// The item id is appended directly to the detail base URL; the "with" parameter asks for
    	// products and their powertype instances.
    	mRequestURL.setUrl(AppConfig.getURLItemDetailBaseForGET() + mItemId);

    	mRequestURL.putParam("_execution_mode", "production");
        mRequestURL.putParam("with", "product,powertypeinstance");
    	
    	mLimitRquest = 500;

		
		View view = inflater.inflate(R.layout.fragment_stock_variation_list, container, false);
		
		mGroupLoading = (ViewGroup)view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup)view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup)view.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);

		if (mEnableTitle) {
			view.findViewById(R.id.group_title).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.group_title).setVisibility(View.GONE);
		}
		if (mEnableMenu) {
			view.findViewById(R.id.header_button_back).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		
		mList = (PullToRefreshListView)view.findViewById(R.id.fragment_stock_color_size_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		
		View footer = inflater.inflate(R.layout.list_footer, null);
		// The footer is added as non-selectable, so taps on it produce no item click.
		mList.getRefreshableView().addFooterView(footer, null, false);
		mFooterLoading = (ViewGroup)footer.findViewById(R.id.list_footer_loading);
		// In one-shot mode the loading spinner is hidden from the start.
		mFooterLoading.setVisibility((!mOnceRequest && !mEndOfFile) ? View.VISIBLE : View.GONE);
		mFooterBottom = (ViewGroup)footer.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(!mEnableMenu ? View.GONE : View.VISIBLE);
		
		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(
                		PullToRefreshBase<ListView> refreshView) {
					// A pull during a load is dropped, and the refresh animation is ended at once.
					if (!mLoading) {
						mPullToRefresh = true;
			    		requestListData();
		            } else {
		            	mList.onRefreshComplete(); //リフレッシュの中断
		            }
                }
	            @Override
	            public void onPullUpToRefresh(
	                    PullToRefreshBase<ListView> refreshView) {
	            }
	    	});
			
		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            	
            	// Loads more when the last row is visible. For example, with 20 rows, first
            	// visible 12 and 8 visible, 12 + 8 = 20 triggers a request if the flags allow it.
            	if (!adapterIsEmpty() && totalItemCount > 0) {
                	if (totalItemCount == firstVisibleItem + visibleItemCount) {
                		if (!mOnceRequest && !mLoading && !mEndOfFile){
                			requestListData();
                		}
                	}
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
	            switch (scrollState) {
	                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						if (mEnableMenu) {
						}
						break;
	                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						if (mEnableMenu) {
						}
						break;
	                default:
	                    break;
	            }
            }
		});
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> par, View view, int pos, long id) {
				// The row is looked up on the inner ListView, so the position is resolved against
				// that list.
				Variation senario = (Variation)mList.getRefreshableView().getItemAtPosition(pos);

				// 次画面へ
				Fragment fragment = new StockTabFragment();
				Bundle args = new Bundle();
				// A Variation's id is the id of the product it came from, so the next screen shows
				// that product.
				args.putString(StockTabFragment.EXTRAS_PRODUCT_ID, senario.getId());
				args.putString(StockTabFragment.EXTRAS_BRAND_ID, mBrandId);
				fragment.setArguments(args);
				((EFBaseActivity)getActivity()).showFragment(fragment);
			}
		});

		mList.setAdapter(mAdapter);
		
		setupListeners();
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Detaches the adapter and listeners and drops the view references. showList checks mList
		// for null, so a late response then only updates the adapter.
		mList.getRefreshableView().setAdapter(null);
		mList.setAdapter(null);
		mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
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
		// Only the no-menu mode hides and restores the activity's tab menu.
		if (!mEnableMenu && getActivity()!=null)
				((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!mEnableMenu && getActivity()!=null)
				((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// リストが変更されたを読み込み直す
		if (adapterIsEmpty() || mPullToRefresh) {
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}
		// Handed-over data is shown directly without a network call; otherwise the first request
		// starts here.
		if (adapterIsEmpty() && !mLoading) {
	        if (mItemData!=null) {
	        	showList(mItemData.getProducts());
	        } else {
				requestListData();
	        }
		} else if (!mPullToRefresh && !adapterIsEmpty()) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			mGroupEmpty.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
    
    // ------------------------------------------------------------------------------
    // プロセス メソッド 
    // ------------------------------------------------------------------------------

	/** データの読み込み */
	private void requestListData() {
    	// mLoading blocks pull and scroll loads until showList clears it.
    	mLoading = true;
		mEndOfFile = false;
    	
		mClient.requestGet(mRequestURL.getGetUrl(), ItemDetailModel.class, mItemDetailListener);
	}
	
	/** リスナ設定 */
	private void setupListeners() {
        // Must exist before requestListData runs. onCreateView builds it, and onResume, which
        // starts the first request, runs after that.
        mItemDetailListener = new FailOverOnLoadListener<ItemDetailModel> (getActivity(), mClient){
            @Override
            public void onFailAccess(String url, String msg, int code, boolean bCache) {
            	super.onFailAccess(url, msg, code, bCache);
            	// A failure ends paging and still calls showList, so the loading panel is replaced
            	// by the body, or by the empty panel when nothing has loaded yet.
            	mEndOfFile = true;
            	showList(null);
            }
            @Override
            public void onLoad(String url, ItemDetailModel item) {
        		showList(item.getData().getProducts());
            }
		};
	}
    
 	/** リスト表示 */
     private void showList(ArrayList<ProductData> datas) {
     	// 最初のアクセス完了後に表示する
     	if (datas != null) {
	 		// A refresh replaces the current rows instead of appending to them.
	 		if (mPullToRefresh) {
	 			mEndOfFile = false;
	 			mAdapter.clear();
	 		}

	        // Names seen so far across all products, so the first product carrying a name wins.
	        // For example, products A {variation.red} and B {variation.red, variation.blue} give
	        // the rows red(A) and blue(B).
	        ArrayList<String> addeds = new ArrayList<String>();
	 		boolean isAdded = false;
	 		String name;
	 		Variation variation;
	 		for(ProductData data : datas) {
	        	ArrayList<PowertypeData> pds = data.getPowertypes();
	        	for(PowertypeData pd : pds) {
	        		name = pd.getName();
	        		if (name != null && name.startsWith("variation.") && !addeds.contains(name)) {
	        			variation = new Variation();
	        			variation.setId(data.getId());
	        			variation.setName(name);
	        			variation.setStock_quantity(data.getStock_quantity());
		 				mAdapter.add(variation);
	        			isAdded = true;
	 				}
	        		// Every name is recorded, including names that produced no row.
	        		addeds.add(name);
	        	}
		 		// Evaluated after each product. In one-shot mode it always ends the list.
		 		// Otherwise a response of, say, 3 products, which is below the 500 limit, also
		 		// ends it.
		 		if (!isAdded || mOnceRequest) {
		 			mEndOfFile = true;
		 		} else if (mLimitRquest > datas.size()) {
		 			mEndOfFile = true;
		 		}
			}
         }
          
         // Cleared even when datas is null, so that a failed request does not block later ones.
         mLoading = false;
         
	 	mAdapter.notifyDataSetChanged();
         
         // mList is null after onDestroyView; in that case only the adapter is updated.
         if (mList != null) {
        	 mGroupLoading.setVisibility(View.GONE);
        	 mGroupBody.setVisibility(View.VISIBLE);
        	 if (adapterIsEmpty()) {
        		 mGroupEmpty.setVisibility(View.VISIBLE);
        	 } else {
        		 mGroupEmpty.setVisibility(View.GONE);
        	 }
        	 // The spinner shows only while more pages can follow and the mode is not one-shot.
        	 mFooterLoading.setVisibility(!mEndOfFile && !mOnceRequest ? View.VISIBLE : View.GONE);

        	 if (mPullToRefresh) {
        		 mPullToRefresh = false;
				 mList.onRefreshComplete();
        	 }
         }
         // Reset here as well, so a refresh that finishes after the view is gone does not leave
         // the flag set.
         mPullToRefresh = false;
     }
    
// ------------------------------------------------------------------------------
// ユーティリティ メソッド
// ------------------------------------------------------------------------------
     
 	/** リストの次の取得開始位置 */
 	private int getCurrentStart() {
 		// The next start position is the offset plus the number of rows already loaded.
 		return mPositionOfStartOfHavingData + mAdapter.getCount();
 	}
 	
 	/** リストの有効判定 */
 	private boolean adapterIsEmpty() {
 		// A missing adapter counts as empty.
 		return mAdapter == null || mAdapter.getCount() == 0;
 	}
    
}
