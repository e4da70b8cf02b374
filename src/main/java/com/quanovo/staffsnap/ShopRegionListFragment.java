/*
 * Lists regions for shop search, and a tap on a row opens ShopListFragment for that region, also
 * filtered by brand when brand arguments were given. Rows come from the bundled asset
 * region_list.json, which requestListData parses and hands to showList. showList fills the
 * adapter, updates the end-of-list state and switches among the loading, body and empty panels.
 * onCreate forces a one-shot mode (menu and pull-to-refresh off, mOnceRequest on), so the refresh
 * and scroll-paging paths stay inactive while those flags hold. onStart hides the activity's tab
 * menu with animation and onStop shows it again.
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

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.RegionListModel;
import com.quanovo.staffsnap.model.ShopRegionAdapter;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopRegionListFragment extends EFBaseFragment {
	private static final String TAG = ShopRegionListFragment.class.getSimpleName();

	public static final String EXTRAS_WITH_BRAND = "extras_with_brand";
	public static final String EXTRAS_BRAND_ID = "extras_brand_id";
	public static final String EXTRAS_BRAND_NAME = "extras_brand_name";
	public static final String EXTRAS_BRAND_LOGO = "extras_brand_logo";
    public static final String EXTRAS_FOLLOW = "extras_follow";

	public boolean mWithBrand = false;
	public String mBrandId;
	public String mBrandName;
	public String mBrandLogo;
	public boolean mFollow;

	private JsonCacheManager mClient;
	private HttpImageCacheManager mHICM;
	private AppSettingManager mSetting;
	private RequestUrlUtil mRequestURL;

	private ShopRegionAdapter mAdapter;

	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;
	private PullToRefreshListView mList;
	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;

	/**
	 * Sent as the "limit" parameter; showList treats a batch shorter than this as the last page.
	 */
	private int mLimitRquest;

	/**
	 * Blocks overlapping loads: set in requestListData, cleared in showList.
	 */
	private boolean mLoading;
	private boolean mEndOfFile;
	/**
	 * Makes the next showList clear the adapter before adding rows.
	 */
	private boolean mPullToRefresh;
	/**
	 * When true, the first non-null batch marks the list as complete, so scrolling never requests
	 * more.
	 */
	private boolean mOnceRequest;

	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	private boolean mEnableRefreash = true;

	private FailOverOnLoadListener<RegionListModel> mRegionListListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mClient = JsonCacheManagerBuilder.build(getActivity());
		mHICM = new HttpImageCacheManager(getActivity());
		mSetting = new AppSettingManager(getActivity());

		// The adapter is created here rather than in onCreateView, so its rows survive view
		// destruction and recreation, and onResume can show them without reloading.
		mAdapter = new ShopRegionAdapter(getActivity(), R.layout.list_row_shop_area);

        Bundle  bundle = getArguments();
        if (bundle != null) {
            // Brand fields are read only when EXTRAS_WITH_BRAND is true; otherwise they stay null
            // and row taps use region mode.
            mWithBrand = bundle.getBoolean(EXTRAS_WITH_BRAND, false);
            if (mWithBrand) {
                mBrandId = bundle.getString(EXTRAS_BRAND_ID);
                mBrandName = bundle.getString(EXTRAS_BRAND_NAME);
                mBrandLogo = bundle.getString(EXTRAS_BRAND_LOGO);
            }
            // No default is given, so a missing key yields false.
            mFollow = bundle.getBoolean(EXTRAS_FOLLOW);
        }

		// These assignments run after the arguments are read, so no argument can turn the menu,
		// refresh or one-shot behaviour back on.
		mEnableMenu = false;
		mEnableRefreash = false;
		mOnceRequest = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestListData adds only the limit to this URL; the rows themselves are read from the
		// asset.
		mRequestURL = new RequestUrlUtil();
		mRequestURL.setUrl(AppConfig.getV1URLRegionForGET()+";label=state");
		mRequestURL.putParam("order", "ASC");
		mRequestURL.putParam("fields", "id,name,children");

		mLimitRquest = 500;

		View v = inflater.inflate(R.layout.fragment_shop_regionlist, container, false);

		mGroupLoading = (ViewGroup)v.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup)v.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup)v.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);

		v.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);

		TextView title = (TextView)v.findViewById(R.id.header_text_title);
		title.setVisibility(View.VISIBLE);
		title.setText("Shop");
		// Since onCreate sets mEnableMenu to false, the else branch always runs and shows a back
		// button that pops the back stack.
		if(mEnableMenu) {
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

		mList = (PullToRefreshListView)v.findViewById(R.id.fragment_shop_regionlist_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);

		View footerView = inflater.inflate(R.layout.list_footer, null);
		// The footer is added as not selectable, so taps on it do not reach the item click
		// handler.
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mFooterLoading = (ViewGroup)footerView.findViewById(R.id.list_footer_loading);
		// With mOnceRequest true, the loading footer starts hidden.
		mFooterLoading.setVisibility((!mOnceRequest && !mEndOfFile)?View.VISIBLE:View.GONE);
		mFooterBottom = (ViewGroup)footerView.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(!mEnableMenu?View.GONE:View.VISIBLE);

		v.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		// False after onCreate, so pull-to-refresh is disabled and the listener below is not
		// installed.
		if(mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					if(!mLoading) {
						mPullToRefresh = true;
						requestListData();
					} else {
						// 即、完了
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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The condition holds when the last row is visible: for example, 20 items with the
				// first visible at 15 and 5 visible gives 15 + 5 = 20.
				if(!adapterIsEmpty() && totalItemCount > 0 && totalItemCount == (firstVisibleItem + visibleItemCount)) {
					// 一番下までスクロールした
					if(!mOnceRequest && !mLoading && !mEndOfFile) {
						// 次の要求をする
						requestListData();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int status) {
				switch (status) {
				// スクロール、なし
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(mEnableMenu) {
					}
					break;

				// スクロール中
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if(mEnableMenu) {
					}
					break;

				default:
					break;
				}
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The item is resolved on the same inner ListView that delivered the click, so the
				// position maps directly to its row.
				RegionListModel.RegionData regionData = (RegionListModel.RegionData)((ListView)mList.getRefreshableView()).getItemAtPosition(position);

				Fragment frag = new ShopListFragment();
				Bundle bundle = new Bundle();
				// Brand mode forwards the brand id, name and logo kept from this fragment's
				// arguments, using literal key strings.
				if(!mWithBrand) {
					bundle.putString("extras_mode", "extras_mode_region");
				} else {
					bundle.putString("extras_mode", "extras_mode_brand");
					bundle.putString("extras_brand_id", mBrandId);
					bundle.putString("extras_brand_name", mBrandName);
					bundle.putString("extras_brand_logo", mBrandLogo);
				}
				bundle.putString("extras_region_id", regionData.getId());
				bundle.putString("extras_region_name", regionData.getName());
				// The literal "extras_follow" equals EXTRAS_FOLLOW.
				bundle.putBoolean("extras_follow", mFollow);
				frag.setArguments(bundle);
				((EFBaseActivity)getActivity()).showFragment(frag);
			}
		});
		mList.setAdapter(mAdapter);

		setupListeners();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter and listeners stops the retained adapter and anonymous listeners
		// from holding the destroyed views. Nulling mList makes showList skip its view updates
		// until a new view exists.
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

		// mEnableMenu is false after onCreate, so the tab menu is hidden while this screen is
		// started; onStop reverses it.
		if(!mEnableMenu && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if(!mEnableMenu && getActivity() != null) {
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// 取得リクエスト
                if(adapterIsEmpty() || mPullToRefresh) {
                    mGroupLoading.setVisibility(View.VISIBLE);
                    mGroupBody.setVisibility(View.GONE);
                    mGroupEmpty.setVisibility(View.GONE);
                }
		if(!adapterIsEmpty()) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    mGroupEmpty.setVisibility(View.GONE);
		} else {
                    // With an empty adapter, the loading panel stays visible until showList runs.
                    requestListData();
                }
	}

    @Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		return false;
	}

	private void requestListData() {
		mLoading = true;
		// Reset so that showList can decide the end state again for this batch.
		mEndOfFile = false;

                mRequestURL.putParam("limit", mLimitRquest);
                JSONArray regionJSON = null;
                List<RegionListModel.RegionData> regionList = new ArrayList<>();
                try {
                    InputStream is = getActivity().getAssets().open("region_list.json");
                    // The buffer is sized from available() and filled by a single read call.
                    int size = is.available();

                    // Read the entire asset into a local byte buffer.
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    // Convert the buffer into a string.
                    String json = new String(buffer, "UTF-8");
                    
                    regionJSON = new JSONArray(json);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(regionJSON != null) {
                    RegionListModel listModel = new RegionListModel();
                    for(int i = 0; i < regionJSON.length(); i++) {
                        JSONObject obj = null;
                        try {
                            // Each element needs "id", "name" and "isSection"; if one is missing
                            // or has the wrong type, only that element is skipped because add
                            // comes after the setters.
                            obj = regionJSON.getJSONObject(i);
                            // RegionData is an inner class, so each instance is created from the
                            // outer RegionListModel.
                            RegionListModel.RegionData regionData = listModel.new RegionData();
                            
                            regionData.setId(obj.getString("id"));
                            regionData.setName(obj.getString("name"));
                            regionData.setSection(obj.getBoolean("isSection"));
                            
                            regionList.add(regionData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs in the same call as the asset read, so mLoading is already false again when
                // requestListData returns.
                showList(regionList);
	}

	private void setupListeners() {
		mRegionListListener = new FailOverOnLoadListener<RegionListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String assignId, String errMessage, int statusCode, boolean secondLoad) {
				super.onFailAccess(assignId, errMessage, statusCode, secondLoad);
				showList(null);
			}

			@Override
			public void onLoad(String assignId, RegionListModel model) {
				Log.d(TAG, "onLoad()");
				showList(model.getData());
			}
		};
        }

	/**
	 * A null list, passed from the failure callback, leaves the adapter untouched but still ends
	 * loading and updates the panels.
	 */
	private void showList(List<RegionListModel.RegionData> datas) {
		//
		// リスト更新
		//
		if(datas != null) {
			if(mPullToRefresh) {
				mEndOfFile = false;
				mAdapter.clear();
			}
			boolean addition = false;
			for(RegionListModel.RegionData data: datas) {
				mAdapter.add(data);
				addition = true;
			}
			// With mOnceRequest true, any non-null batch ends the list. Otherwise, with a limit of
			// 500, a batch of 120 rows gives 500 > 120, so the list ends; exactly 500 rows leaves
			// more pages possible.
			if(!addition || mOnceRequest) {
				// 最後まで表示した
				mEndOfFile = true;
			} else {
				// 行追加できた
				if(mLimitRquest > datas.size()) {
					// この一回で終わり
					mEndOfFile = true;
				}
			}
		}
		mLoading = false;
		mAdapter.notifyDataSetChanged();

		// mList is null after onDestroyView, so the view updates are skipped while adapter state
		// is still kept.
		if(mList != null) {
			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);
			if(adapterIsEmpty()) {
				mGroupEmpty.setVisibility(View.VISIBLE);
			} else {
				mGroupEmpty.setVisibility(View.GONE);
			}

			// The loading footer shows only while more pages may still come and the list is not in
			// one-shot mode.
			mFooterLoading.setVisibility((!mEndOfFile && !mOnceRequest)?View.VISIBLE:View.GONE);

			if(mPullToRefresh) {
				mPullToRefresh = false;
				// Ends the pull gesture's refreshing state once the rows are in.
				mList.onRefreshComplete();
			}
		}
	}

	private boolean adapterIsEmpty() {
		// A null adapter counts as empty, so onResume and onScroll can call this before the
		// adapter exists.
		return mAdapter == null || mAdapter.getCount() == 0;
	}
}
