/*
 * Builds a swipeable tab screen: a ViewPager with a TabPageIndicator, starting with three fixed
 * list tabs, News, Feature and Ranking. A server config request adds more tabs. Tab data is kept
 * in parallel lists that addFragment extends together, so one index names a tab's class, title,
 * mode, search tag and cached instance. NewsTabAdapter builds each page lazily by reflection from
 * those lists. The listener appends config tabs once, then refreshes the pager and indicator. Each
 * page selection logs a list-view event whose media context depends on the tab title.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature機能
 */
public class FeatureTabSwipeFragment extends EFBaseFragment {

	/**
	 * These titles are shown as tab labels and are also compared in sendTabViewUserAction to pick
	 * the logging context.
	 */
	private final static String TAB_NEWS = "News";
	private final static String TAB_FEATURE = "Feature";
	private final static String TAB_RANKING = "Ranking";
	private final String TAG = "FeatureTabSwipeFragment";

	private JsonCacheManager mClient;
	private FailOverOnLoadListener<FreeContentModel> mExtraTabListener;
	private TopActivity mTopActivity;
	private ArrayList<String> childFragmentNames;   //タブ内Fragmentのクラス名
	private ArrayList<String> childFragmentDisplayNames;   //タブ表示名
	private ArrayList<String> childFragmentModes;   //タブmode
	private ArrayList<String> childFragmentSearchTags;   //タブmodeのタグ
	private ArrayList<Fragment> childFragments;

	private ViewPager mPager;
	private NewsTabAdapter mAdapter;
	private TabPageIndicator mIndicator;

	/**
	 * Only the page-change listener updates this index. Until the first swipe it stays 0, the News
	 * tab.
	 */
	private int mCurrentFragmentIndex = 0;

	/**
	 * Becomes true once a response with content arrives, even if parsing fails. After that,
	 * onResume stops requesting and onLoad adds no tabs.
	 */
	private boolean hasLoadedExtraTabs = false;

	public FeatureTabSwipeFragment() {
		//必須：空のコンストラクター
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be a TopActivity, or this cast throws.
		mTopActivity = (TopActivity) getActivity();

		mClient = JsonCacheManagerBuilder.build(mTopActivity);

		childFragmentNames = new ArrayList<String>();
		childFragmentDisplayNames = new ArrayList<String>();
		childFragmentModes = new ArrayList<String>();
		childFragmentSearchTags = new ArrayList<String>();
		childFragments = new ArrayList<Fragment>();

		// Fixed tabs take indices 0 to 2 in this order. Tabs from the server are appended after
		// them.
		addFragment("FeatureListFragment", TAB_NEWS, "mode_search", "company.news.category.StaffSnap.News");
		addFragment("FeatureListFragment", TAB_FEATURE, "mode_search", "company.news.category.StaffSnap.Feature");
		addFragment("FeatureListFragment", TAB_RANKING, "mode_ranking", "ranking~pageview~daily");

		mExtraTabListener = new FailOverOnLoadListener<FreeContentModel>(mTopActivity, null) {
			@Override
			public void onLoad(String url, FreeContentModel model) {
				super.onLoad(url, model);

				if (!hasLoadedExtraTabs) {
					if (model != null && model.getData() != null && model.getData().getContent() != null) {
						JSONObject jar;
						String tmp;
						boolean addTab = false;
						try {
							// The content string is parsed as a JSON object: each key becomes a
							// tab title and its value the search tag. For example {"Sale":"tag.a"}
							// appends a fourth tab titled Sale with mode_search and tag tag.a.
							jar = new JSONObject(model.getData().getContent());

							String key;
							Iterator<String> iter = jar.keys();
							while (iter.hasNext()) {
								key = iter.next();
								tmp = jar.getString(key);
								addFragment("FeatureListFragment", key, "mode_search", tmp);
								addTab = true;
							}

							// The pager and the indicator are refreshed only if at least one key
							// was added, so the new count and titles appear.
							if (addTab) {
								mAdapter.notifyDataSetChanged();
								mIndicator.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							// NOP
						}
						hasLoadedExtraTabs = true;
					}
				}
			}

			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
			}
		};
	}

	/**
	 * Appends to all five lists in one step, keeping them the same length. A null placeholder
	 * makes the adapter build the page on demand.
	 */
	private void addFragment(String name, String displayName, String mode, String tag) {
		childFragmentNames.add(name);
		childFragmentDisplayNames.add(displayName);
		childFragmentModes.add(mode);
		childFragmentSearchTags.add(tag);
		childFragments.add(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feature_swipe, container, false);

		//ヘッダーの設定
		view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity) getActivity()).sideMenuOpen(v);
			}
		});

		// The child fragment manager is used because the pages are nested inside this fragment.
		mAdapter = new NewsTabAdapter(getChildFragmentManager());
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		//Bind the title indicator to the adapter
		mIndicator = (TabPageIndicator)view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Set on the indicator, which is bound to the pager above, so page selections arrive here.
		mIndicator.setOnPageChangeListener((new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The index is stored before logging, because sendTabViewUserAction reads it to
				// find the tab title.
				mCurrentFragmentIndex = position;

				sendTabViewUserAction(SLConst.UAConst.TriggerOperation.REFRESH);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {


			}
		}));

		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
	public void onResume() {
		super.onResume();

		//追加タブの読み込み
		if (!hasLoadedExtraTabs) {
			// The request repeats on each resume until a response with content sets
			// hasLoadedExtraTabs. Unlike the brand list, it goes through requestGet rather than
			// requestCachelessGet.
			mClient.requestGet(AppCostomizedConfig.getURLFeatureTabList(), FreeContentModel.class, mExtraTabListener);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * タブ内タブのスワイプ制御Fragment PagerAdapter
	 */
	private class NewsTabAdapter extends FragmentPagerAdapter {

		public NewsTabAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "NewsTabAdapter.getItem: " + position);
			//タブ内タブFragmentの構築
			if (childFragments.get(position) == null) {   //未構築の場合（一度も選択されたことがない）
				try {
					Class cls = Class.forName(getActivity().getPackageName() + "." + childFragmentNames.get(position));
					if (cls != null) {
						childFragments.set(position, (Fragment) cls.newInstance());
						//タブ内一覧Fragment共通フラグ・属性設定
						Bundle extras = new Bundle();
						extras.putBoolean("extra_show_title", false);
						extras.putString("extra_mode", childFragmentModes.get(position));
						// Each page gets the search tag for its index alongside the mode, which
						// the fixed and server tabs both rely on.
						extras.putString("extra_search", childFragmentSearchTags.get(position));
						childFragments.get(position).setArguments(extras);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (Fragment.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				}
			}

			return childFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return childFragmentDisplayNames.get(position);
		}

		@Override
		public int getCount() {
			// Grows when server tabs are appended, so the count follows every addFragment call.
			return childFragmentNames.size();
		}
	}

	public void sendTabViewUserAction(String triggerOperation){
		// Maps the current tab title to a media context. For example, Ranking gives
		// NEWS_LIST_RANKING, while a server tab such as Sale matches no constant and keeps
		// NEWS_LIST.
		String display = childFragmentDisplayNames.get(mCurrentFragmentIndex);
		String mediaContext = SLConst.UAConst.MediaContext.NEWS_LIST;
		if(display.equals(TAB_NEWS)){
			mediaContext = SLConst.UAConst.MediaContext.NEWS_LIST_NEWS;
		}
		if(display.equals(TAB_FEATURE)){
			mediaContext = SLConst.UAConst.MediaContext.NEWS_LIST_FEATURE;
		}
		if(display.equals(TAB_RANKING)){
			mediaContext = SLConst.UAConst.MediaContext.NEWS_LIST_RANKING;
		}
		EverforthSendLog sl = EverforthSendLog.getInstance();

		// Sent as a LISTVIEW kind for the NEWS resource, with an empty final argument.
		sl.sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(SLConst.UAConst.Kind.LISTVIEW, mediaContext, triggerOperation, SLConst.UAConst.Resouce.NEWS, ""));
	}
}
