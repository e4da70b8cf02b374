/*
 * Shows a swipeable row of snap tabs under a header search box. Each tab is described by five
 * parallel lists that addFragment fills in onCreate. The pager adapter reads those lists and
 * creates each child fragment by reflection the first time its position is requested, then caches
 * it. onResume asks once for an extra tab list, and the listener appends those tabs and refreshes
 * the pager and indicator. Typed or picked search text is turned into comma-separated terms,
 * stored at the front of a JSON array in shared preferences, and opened as a new search grid
 * through the host activity.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.dialog.SelectWeatherTypeDialog;
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapTabSwipeFragment extends EFBaseFragment {
	/**
	 * The history list is padded with blank rows up to this count. For example, 3 saved searches
	 * give 3 text rows plus 47 blank ones, and clicks on blank rows are ignored.
	 */
	private static final int SEARCH_HISTORY_MINIMUM_ROW_COUNT = 50;

	/**
	 * These display names are also the tab titles, the keys matched by switchToSnapTab, and the
	 * values compared in sendTabViewUserAction.
	 */
	public static final String TAB_ALL = "All";
	public static final String TAB_FOLLOW = "Follow";
	public static final String TAB_LIKE = "Like";
	public static final String TAB_DAILY = "Daily Ranking";
	public static final String TAB_WEEKLY = "Weekly Ranking";
	public static final String TAB_MONTHLY = "Monthly Ranking";
	public static final String TAB_WEATHER = "Weather";
	public static final String TAB_KIDS = "Kids";
	
	private final String TAG = "SnapTabSwipeFragment";

    private ViewPager mPager;
    private TabPageIndicator mIndicator;
	FragmentPagerAdapter mAdapter;
	Button mSearchCancel;
	EditText mSearchBox;
	ViewGroup mSearchHistory;
	ViewGroup mUnderSearchMask;
	ViewGroup mSearchFocusDummy;
	ListView mSearchHistoryListView;
	ArrayAdapter<String> mSearchHistoryAdapter;
	
	/**
	 * Parallel lists indexed by tab position. addFragment appends to all five so they keep the
	 * same length, and childFragments holds null until the adapter creates that tab.
	 */
	private ArrayList<Fragment> childFragments;
	private ArrayList<String> childFragmentNames;
	private ArrayList<String> childFragmentDisplayNames;
	private ArrayList<String> childFragmentModes;
	private ArrayList<String> childFragmentSearchTags;
	
	private TopActivity mTopActivity;
	
	/**
	 * Written by onPageSelected and read by isShowingWeatherTab and sendTabViewUserAction.
	 */
	private int mCurrentFragmentIndex = 0;
	
	private JsonCacheManager mClient;
	private AppSettingManager mSetting;
	
	/**
	 * Set once a response with content has been handled. It stops both the request in onResume and
	 * a second append in the listener.
	 */
	private boolean hasLoadedExtraTabs = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assumes the host is a TopActivity; later calls on mTopActivity rely on this cast.
        this.mTopActivity = (TopActivity)this.getActivity();
        this.mClient = JsonCacheManagerBuilder.build(mTopActivity);
        this.mSetting = new AppSettingManager(mTopActivity);
        
        childFragmentNames = new ArrayList<String>();
        childFragmentDisplayNames = new ArrayList<String>();
        childFragmentModes = new ArrayList<String>();
        childFragmentSearchTags = new ArrayList<String>();
        childFragments = new ArrayList<Fragment>();
        
        // Call order fixes the positions: All 0, Follow 1, Like 2, Daily 3, Weekly 4, Monthly 5,
        // Weather 6, Kids 7. Tabs from the extra list are appended after Kids.
        this.addFragment("SnapGridFragment", TAB_ALL, "mode_all", null);
        this.addFragment("SnapGridFragment", TAB_FOLLOW, "mode_follow", null);
        this.addFragment("SnapGridFragment", TAB_LIKE, "mode_like", null);
        
        // The fourth argument becomes the child's extra_search query string. The first three tabs
        // and Weather pass null.
        this.addFragment("SnapGridFragment", TAB_DAILY, "mode_free", "reader=ranking~like~daily");
        this.addFragment("SnapGridFragment", TAB_WEEKLY, "mode_free", "reader=ranking~like~weekly");
        this.addFragment("SnapGridFragment", TAB_MONTHLY, "mode_free", "reader=ranking~like~monthly");
        
        this.addFragment("SnapWeatherFragment", TAB_WEATHER, "mode_all", null);
        
        this.addFragment("SnapGridFragment", TAB_KIDS, "mode_free", "tags=ac.genre.KIDS");

        mSearchHistoryAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.list_row_simple, R.id.list_row_simple_text);
        
        // Handles the extra tab list. onFailAccess does nothing, so on failure the tabs stay as
        // they are and the flag stays false, which makes the next onResume request again.
        mExtraTabListener = new FailOverOnLoadListener<FreeContentModel>(this.mTopActivity, null) {
			@Override
			public void onFailAccess(String url, String message, int httpStatus, boolean isFailOver) {
			}
			
        	@Override
        	public void onLoad(String url, FreeContentModel result) {
        		super.onLoad(url, result);
        		// Drops a later response once tabs were appended, so the same tabs are not added
        		// twice.
        		if(hasLoadedExtraTabs)
        			return;
        		if(result != null && result.getData() != null && result.getData().getContent() != null) {
        			String extraContent = result.getData().getContent();
        			try {
						// The content is read as a JSON object whose keys are tab titles and whose
						// values are search strings. For example, {"A":"tags=b"} appends a ninth
						// tab titled A with extra_search "tags=b".
						JSONObject content = new JSONObject(extraContent);
						Iterator<String> keys = content.keys();
						boolean tabsChanged = false;
						while(keys.hasNext()) {
							String tabName = keys.next();
							String tagValue = content.getString(tabName);
							addFragment("SnapGridFragment", tabName, "mode_free", tagValue);
							tabsChanged = true;
						}
						if(tabsChanged) {
							// The indicator builds its tab strip separately from the pager, so it
							// needs its own refresh to show the new titles.
							mAdapter.notifyDataSetChanged();
							mIndicator.notifyDataSetChanged();
						}
					} catch (JSONException e) {
					}
        			// Parse errors are caught above and this flag is still set, so the request is
        			// not repeated after bad content.
        			hasLoadedExtraTabs = true;
        		}
        	}
	    };
    	
    }
    
    /**
     * Adds one tab definition. The null placeholder in childFragments tells getItem to build that
     * fragment on first use.
     */
    private void addFragment(String fragmentName, String displayName, String fragmentMode, String searchTag) {
    	childFragmentNames.add(fragmentName);
    	childFragmentDisplayNames.add(displayName);
    	childFragmentModes.add(fragmentMode);
    	childFragmentSearchTags.add(searchTag);
        childFragments.add(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_snap_swipe, container, false);
        
        rootView.findViewById(R.id.header_button_back).setVisibility(View.GONE);

        //override with search box
        rootView.findViewById(R.id.header_search_box_container).setVisibility(View.VISIBLE);
        mSearchCancel = (Button)rootView.findViewById(R.id.header_search_cancel_button);
        mSearchFocusDummy = (ViewGroup)rootView.findViewById(R.id.header_focus_dummy);
        mSearchHistory = (ViewGroup)rootView.findViewById(R.id.snap_tab_search_history);
        mUnderSearchMask = (ViewGroup)rootView.findViewById(R.id.snap_grid_under_search_mask);
        // A touch on the mask moves focus to the dummy view, which takes it off the search box,
        // and hides the keyboard. Returning false lets the touch carry on to other handlers.
        mUnderSearchMask.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				mSearchFocusDummy.requestFocus();
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				return false;
			}
        });
        mSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel resets the whole search state: it clears the text, brings back the tab
				// menu, hides the history and mask, moves focus away and hides the keyboard.
				mSearchBox.setText("");
				mSearchCancel.setVisibility(View.GONE);
	    		mTopActivity.setVisibleTabMenuWithAnim(true);
				mSearchHistory.setVisibility(View.GONE);
				mUnderSearchMask.setVisibility(View.GONE);
				mSearchFocusDummy.requestFocus();
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		});
        mSearchBox = (EditText)rootView.findViewById(R.id.header_search_box);
        mSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the history overlay and hides the tab menu. Losing focus
				// only hides the mask, so the history stays open until cancel or pause.
				if(hasFocus) {
					mTopActivity.setVisibleTabMenuWithAnim(false);
					mSearchHistory.setVisibility(View.VISIBLE);
					mUnderSearchMask.setVisibility(View.VISIBLE);
					mSearchCancel.setVisibility(View.VISIBLE);
					EverforthSendLog.getInstance().sendView(mTopActivity, SendLogModelBuilder.getPageViewLogModel(
							SLConst.UAConst.Kind.NAVIGATE,
							SLConst.UAConst.MediaContext.SEARCH_KEYWORDS,
							SLConst.UAConst.TriggerOperation.TAP,
							SLConst.UAConst.Resouce.SNAP,""));

				} else {
					mUnderSearchMask.setVisibility(View.GONE);
				}
			}
		});
        mSearchBox.setOnEditorActionListener(new SnapSearchEditorActionListener());
        
        this.mSearchHistoryListView = (ListView) rootView.findViewById(R.id.snap_tab_history_list);
        this.mSearchHistoryListView.setAdapter(mSearchHistoryAdapter);
        this.mSearchHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
				// Rows show terms separated by spaces. A picked row is turned back into comma
				// form, moved to the front of the history, and opened as a search. Blank padding
				// rows are skipped.
				String searchValue = mSearchHistoryAdapter.getItem(index);
				if(!"".equals(searchValue)) {
					mSearchBox.setText(searchValue);
					searchValue = searchComponentsFromString(searchValue);
					addSearchHistory(searchValue);
					showSearchFragment(searchValue);
				}
            }
        });
        //keep touches from reaching the views under the search history
        this.mSearchHistory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ignore
                return true;
            }
        });
        
        //menu button opens the side menu
        rootView.findViewById(R.id.header_button_menu).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((EFBaseActivity)getActivity()).sideMenuOpen(v);
            }
        });
        
        // Uses the child fragment manager so the page fragments belong to this fragment.
        mAdapter = new SnapTabAdapter(getChildFragmentManager());

        mPager = (ViewPager)rootView.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (TabPageIndicator)rootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The listener is set on the indicator because the indicator takes over the pager's page
        // listener and passes events on.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected: " + position);
				// The index is stored before logging because sendTabViewUserAction reads it to
				// pick the tab name.
				mCurrentFragmentIndex = position;
				sendTabViewUserAction(SLConst.UAConst.TriggerOperation.REFRESH);
				// Only tabs whose fragment already exists are refreshed; a null entry is skipped.
				if(childFragmentNames.get(position).equals("SnapGridFragment") && childFragments.get(position) != null) {
					SnapGridFragment grid = ((SnapGridFragment)childFragments.get(position));
					grid.updateAppTopLink();
					grid.checkForDisplayModeChange();
				} else if(childFragmentNames.get(position).equals("SnapWeatherFragment") && childFragments.get(position) != null) {
					((SnapWeatherFragment)childFragments.get(position)).checkWeatherAreaChanged();
					EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(
							SLConst.UAConst.Kind.LISTVIEW,
							SLConst.UAConst.MediaContext.SNAP_LIST_WEATHER,"",
							SLConst.UAConst.TriggerOperation.TAP,""));
					// Asks the user to pick a weather type when no location name is stored and no
					// other modal dialog is showing.
					if(mSetting.getString("weather_location_name").equals("") && !mTopActivity.getShowingModalDialog()) {
						SelectWeatherTypeDialog dlg = new SelectWeatherTypeDialog();
						dlg.show(mTopActivity.getSupportFragmentManager(), dlg.getClass().getSimpleName());
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
        });
        return rootView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        Log.d(TAG, "onStart");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        Log.d(TAG, "onStop");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Pause folds up the search UI the same way cancel does, but keeps the text; onResume
        // clears it.
        mSearchCancel.setVisibility(View.GONE);
		mSearchHistory.setVisibility(View.GONE);
		mUnderSearchMask.setVisibility(View.GONE);
		mSearchFocusDummy.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        Log.d(TAG, "onResume");
        
        mSearchBox.setText("");
        
        // The adapter and history are refreshed on every resume, since a search made elsewhere may
        // have changed the stored history.
        mAdapter.notifyDataSetChanged();
        this.updateSearchHistory();
        
    	this.mTopActivity.setVisibleTabMenuWithAnim(true);
        
        if(!hasLoadedExtraTabs) {
			// Repeats on each resume until a response with content has been handled.
			mClient.requestGet(AppCostomizedConfig.getURLSnapTabList(), FreeContentModel.class, mExtraTabListener);
        }
        
    }

    private FailOverOnLoadListener<FreeContentModel> mExtraTabListener;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false, so this fragment never consumes key events.
		return false;
	}
	

	/**
	 * Refreshes active grid tabs after a display mode change. When isChangedToLike is true, only
	 * grids in LIKE mode refresh; otherwise every created, active grid does.
	 */
	public void onDisplayModeChange(boolean isChangedToLike) {
    	for(int i = 0; i<childFragments.size(); i++) {
    		if(childFragmentNames.get(i).equals("SnapGridFragment") && childFragments.get(i) != null) {
    			SnapGridFragment fragment = ((SnapGridFragment)childFragments.get(i));
				if(fragment.isActive()) {
					if(!isChangedToLike || fragment.mMode == SnapGridFragment.Mode.LIKE) {
						fragment.checkForDisplayModeChange();
					}
				}
			}
    	}
	}

    /**
     * Rebuilds the list from the "search_history" preference, a JSON array that defaults to "[]".
     * Commas are shown as spaces, so "red,coat" appears as "red coat". The counter i outlives the
     * loop so that padding starts right after the last real row; if parsing fails at once, i is 0
     * and 50 blank rows are added.
     */
    private void updateSearchHistory() {
        mSearchHistoryAdapter.clear();
        final SharedPreferences setting = getActivity().getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
        String searchHistory = setting.getString("search_history", "[]");
        
        JSONArray history = null;
        int i = 0;
        try {
        	history = new JSONArray(searchHistory);
            for(i = 0; i<history.length(); i++) {
            	mSearchHistoryAdapter.add(history.getString(i).replace(",", " "));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        for(; i<SEARCH_HISTORY_MINIMUM_ROW_COUNT; i++) {
        	mSearchHistoryAdapter.add("");
        }
        mSearchHistoryAdapter.notifyDataSetChanged();
    }
    
    private String searchComponentsFromString(String terms) {
    	terms = terms.replace(" ", ",");
    	terms = terms.replace("\u3000", ",");
    	String[] splited = terms.split(",");
    	ArrayList<String> result = new ArrayList<String>();
    	for(int i=0; i<splited.length; i++) {
    		if(!splited[i].equals("")) {
    			result.add(splited[i]);
    		}
    	}
    	Log.d("SearchHistory", "Search Components:");
    	String[] resultArray = new String[result.size()];
    	for(int i=0; i<resultArray.length; i++) {
    		resultArray[i] = result.get(i);
    		Log.d("SearchHistory", i + ": " + resultArray[i]);
    	}

    	return implode(",", resultArray);
    }
    /**
     * Joins with glue and adds none after the last item. {"a","b"} with "," gives "a,b", and an
     * empty array gives "".
     */
    private static String implode(String glue, String[] strArray)
    {
       String ret = "";
       
       for(int i=0;i<strArray.length;i++){
          ret += (i == strArray.length-1)?strArray[i]:strArray[i] + glue;
       }
       return ret;
    }
    
    /**
     * Keeps the history newest first. The new term goes to index 0 and any equal older entry is
     * left out, so ["b","a"] plus "a" becomes ["a","b"]. An empty term is ignored.
     */
    private void addSearchHistory(String searchParam) {
    	if(searchParam.equals("")) {
    		return;
    	}
    	
        final SharedPreferences setting = getActivity().getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
        String history = setting.getString("search_history", "[]");
        
        JSONArray json_history = null;
        String newHistory = null;
        
        try {
        	json_history = new JSONArray();
        	json_history.put(searchParam);
        	JSONArray existsHistory = new JSONArray(history);
            for(int i = 0; i<existsHistory.length(); i++) {
            	String existsItem = existsHistory.getString(i);
            	if(!existsItem.equals(searchParam)) {
                	json_history.put(existsHistory.getString(i));
            	}
            }
            newHistory = json_history.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}


        // If the stored value fails to parse, newHistory stays null and the preference is left
        // unchanged.
        if(newHistory != null) {
        	SharedPreferences.Editor edit = setting.edit().putString("search_history", newHistory);
        	edit.commit();
        }
    }
    
    /**
     * Builds the snaps GET URL with keywords, added only when not empty, and the gender tag. It
     * then strips the base URL and "?" so only the query string remains, which the new search grid
     * receives as extra_search. The title shows the terms with spaces.
     */
    private void showSearchFragment(String searchComponentsValue) {
    	RequestUrlUtil url = new RequestUrlUtil();
    	url.setUrl(AppConfig.getURLSnapsForGET());
    	//input keywords
    	if(!searchComponentsValue.equals("")) {
    		url.putParam("keywords", searchComponentsValue);
    	}
    	//input male/female tag
    	String query = this.mTopActivity.getGenderTag();
    	url.putParam("tags", query);
    	//complete url
    	String searchParam = url.getGetUrl();
    	
    	//remove base url (snaps)
    	searchParam = searchParam.replace(AppConfig.getURLSnapsForGET() + "?", "");
    	
    	//send action log
    	EverforthSendLog.getInstance().sendAction(mTopActivity, SendLogModelBuilder.getSearchActionLogModel(
    			SLConst.UAConst.Kind.SEARCH,
    			SLConst.UAConst.MediaContext.SEARCH_KEYWORDS,
    			searchComponentsValue,""));
    	SnapGridFragment fragment = new SnapGridFragment();
    	Bundle args = new Bundle();
    	args.putString("extra_mode", "mode_search");
    	args.putString("extra_search", searchParam);
    	args.putString("extra_title", searchComponentsValue.replace(",", " "));
    	args.putBoolean("extra_show_menu", true);
    	fragment.setArguments(args);
    	((EFBaseActivity)getActivity()).showFragment(fragment);
    }
    
    /**
     * Passes the weather mode choice to every created weather tab that is active.
     */
    public void onWeatherModeSelected(Bundle eventData) {
    	for(int i = 0; i<childFragments.size(); i++) {
    		if(childFragmentNames.get(i).equals("SnapWeatherFragment") && childFragments.get(i) != null) {
    			SnapWeatherFragment fragment = ((SnapWeatherFragment)childFragments.get(i));
				if(fragment.isActive()) {
					fragment.onWeatherModeSelected(eventData);
				}
			}
    	}
    }
    
    /**
     * Handles only the IME search action and returns true to consume it; any other action returns
     * false.
     */
    private class SnapSearchEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			if( actionId == EditorInfo.IME_ACTION_SEARCH ){
				String searchComponentsValue = view.getText().toString();
				
				//separate search words with comma
				String commaSeparated = searchComponentsFromString(searchComponentsValue);
				addSearchHistory(commaSeparated);
				
				showSearchFragment(commaSeparated);

		        return true;
		    }
		    return false;
		}
	}
    
    /**
     * Serves pages from the parallel lists, with childFragments acting as the cache of created
     * pages.
     */
    private class SnapTabAdapter extends FragmentPagerAdapter {
        public SnapTabAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position) {
        	Log.d(TAG, "getItem: " + position);
        	if(childFragments.get(position) == null) {
        		Log.d(TAG, "making new fragment" + position);
    			try {
					// The class is looked up as the application package name plus "." plus the
					// stored name. Names passed to addFragment must therefore be simple class
					// names reachable under that package.
					Class targetFragment = Class.forName(getActivity().getPackageName() + "." + childFragmentNames.get(position));
					
	            	if(targetFragment != null) {
	            		childFragments.set(position, (Fragment)targetFragment.newInstance());
                		Bundle args = new Bundle();
                		// Each page gets its title hidden, its mode, its search string (possibly
                		// null) and its tab title.
                		args.putBoolean("extra_show_title", false);
	            		args.putString("extra_mode", childFragmentModes.get(position));
	            		args.putString("extra_search", childFragmentSearchTags.get(position));
	            		args.putString("snap_tab_title", childFragmentDisplayNames.get(position));
	            		childFragments.get(position).setArguments(args);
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
            // Counts from the names list, so the count grows when extra tabs are appended.
            return childFragmentNames.size();
        }
    }

	/**
	 * Scans every tab, so if several tabs share a name the last one wins. An unknown name only
	 * logs an error and leaves the pager where it is.
	 */
	public void switchToSnapTab(String fragmentDisplayName) {
		int fragmentIndex = -1;
		for(int i=0; i<this.childFragmentDisplayNames.size(); i++) {
			if(childFragmentDisplayNames.get(i).equals(fragmentDisplayName)) {
				fragmentIndex = i;
			}
		}
		
		if(fragmentIndex != -1) {
			this.mPager.setCurrentItem(fragmentIndex, true);
		} else {
			Log.e(TAG, "tried to switch to non-existant tab: " + fragmentDisplayName);
		}
	}

	public boolean isShowingWeatherTab() {
		// Checks bounds first, then counts the tab only if its weather fragment already exists.
		if(this.mCurrentFragmentIndex >= 0 && this.mCurrentFragmentIndex < this.childFragments.size()) {
			if(this.childFragmentNames.get(mCurrentFragmentIndex).equals("SnapWeatherFragment") && childFragments.get(mCurrentFragmentIndex) != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Defaults to the general snap list context with no filter. The Follow and Like tabs get their
	 * own context and filter. The tab is read from mCurrentFragmentIndex at the time of the call.
	 */
	public void sendTabViewUserAction(String triggerOperation) {
    	String tabName = this.childFragmentDisplayNames.get(this.mCurrentFragmentIndex);
    	String mediaContext = SLConst.UAConst.MediaContext.SNAP_LIST;
    	String resource_filter = "";
    	if(tabName.equals(TAB_FOLLOW)) {
			mediaContext = SLConst.UAConst.MediaContext.SNAP_LIST_FOLLOW_BRAND;
			resource_filter = SLConst.UAConst.ResouceFilter.FOLLOW_BRAND;
    	}
    	if(tabName.equals(TAB_LIKE)) {
			mediaContext = SLConst.UAConst.MediaContext.SNAP_LIST_LIKE;
			resource_filter = SLConst.UAConst.ResouceFilter.LIKE;
    	}
		EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(
				SLConst.UAConst.Kind.LISTVIEW,
				mediaContext,
				triggerOperation,
				SLConst.UAConst.Resouce.SNAP,
				resource_filter));
    }

}
