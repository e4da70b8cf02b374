/*
 * Lets the user choose a weather location, either from a saved history or from a place text
 * search. When the search box is empty, on resume or after it is cleared, the list is filled from
 * a JSON array kept in app settings. The IME search action sends a request, and the listener built
 * in setupListeners fills the list with the results. Tapping a row saves the area's name,
 * latitude, longitude and a changed flag, moves that area to the front of the history, and pops
 * the back stack. The adapter's display strings and mWeatherAreaList must stay index-aligned,
 * because a tap looks up the area by its row position.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.WeatherAreaListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class WeatherAreaSelectFragment extends EFBaseFragment {
	
	private final static String TAG = "WeatherAreaSelectFragment";
	
	private ViewGroup mAreaListContainer;
	private ListView mWeatherAreaListView;
	private ViewGroup mSearchLoading;
	private ViewGroup mSearchNotFound;
	/**
	 * Takes focus away from the search box so the keyboard can be hidden and the focus listener
	 * hides the mask.
	 */
	private ViewGroup mSearchFocusDummy;
	/**
	 * Overlay shown only while the search box has focus; touching it dismisses the keyboard.
	 */
	private ViewGroup mUnderSearchMask;
	private EditText mSearchBox;
	/**
	 * Holds only the address strings shown in the rows, and is filled in step with
	 * mWeatherAreaList.
	 */
	private ArrayAdapter<String> mWeatherAreaAdapter;
	private ArrayList<WeatherAreaListModel.WeatherArea> mWeatherAreaList;
	
	private AppSettingManager mSetting;
	
	private FailOverOnLoadListener<WeatherAreaListModel> mWeatherAreaListener;
	
	private JsonCacheManager mClient;
	
	private boolean mEnableTitle = true;
	/**
	 * While false, the activity's tab menu is hidden between onStart and onStop.
	 */
	private boolean mEnableMenu = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mClient = JsonCacheManagerBuilder.build(this.getActivity().getApplicationContext());
		mSetting = new AppSettingManager(this.getActivity().getApplicationContext());
		
		// Created once per fragment instance, so a recreated view reuses the same adapter and its
		// contents.
		mWeatherAreaAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.list_row_simple, R.id.list_row_simple_text);
		mWeatherAreaList = new ArrayList<WeatherAreaListModel.WeatherArea>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_weather_area_select, container, false);

		v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		mWeatherAreaListView = (ListView)v.findViewById(R.id.fragment_weather_area_list);
		mWeatherAreaListView.setAdapter(mWeatherAreaAdapter);
		mWeatherAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Works only because every fill path adds to mWeatherAreaList and the adapter in
				// the same order.
				WeatherAreaListModel.WeatherArea area = mWeatherAreaList.get(position);
				
				mSetting.setString("weather_location_name", area.getAddress());
				mSetting.setString("weather_location_lat", area.getLat());
				mSetting.setString("weather_location_lng", area.getLng());
				mSetting.setBoolean("weather_location_changed", true);
				
				String historyJSON = mSetting.getString("weather_location_history");
				
				// An unset history is treated as an empty array so the parse below succeeds.
				if (historyJSON.equals(""))
					historyJSON = "[]";
								
				try {

					JSONArray oldHistoryArray = new JSONArray(historyJSON);
					
					// The chosen area goes first and any older entry with the same
					// formattedAddress is dropped, so picking again moves it to the front with no
					// duplicate. For example, history [A, B, C] with B picked becomes [B, A, C].
					JSONArray newHistoryArray = new JSONArray();
					newHistoryArray.put(area.toJSON());
					
					for (int i = 0; i < oldHistoryArray.length(); i++) {
						if (!oldHistoryArray.getJSONObject(i).getString("formattedAddress").equals(area.getFormattedAddress())) {
							newHistoryArray.put(oldHistoryArray.getJSONObject(i));
						}
					}
					
					historyJSON = newHistoryArray.toString();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mSetting.setString("weather_location_history", historyJSON);
				
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		mSearchLoading = (ViewGroup)v.findViewById(R.id.fragment_weather_area_loading);
		mSearchNotFound = (ViewGroup)v.findViewById(R.id.fragment_weather_area_not_found);
		
		mSearchBox = (EditText)v.findViewById(R.id.header_search_box);
		mSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mUnderSearchMask.setVisibility(View.VISIBLE);
				} else {
					mUnderSearchMask.setVisibility(View.GONE);
				}
			}
		});
		
		mSearchBox.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				mSearchNotFound.setVisibility(View.GONE);
				
				// Only a cleared box brings back the history; typed text is not searched until the
				// IME search action.
				if (s.toString().equals("")) {
					loadSearchHistory();
				}
			}
		});
		mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // The handler is used only for IME_ACTION_SEARCH; other actions return false
                    // so default handling still runs.
                    String searchText = v.getText().toString();
                    
                    searchForArea(searchText);
                    
                    // ソフトキーボードを閉じる
                    mSearchFocusDummy.requestFocus();
                    // Focus has already moved to the dummy view, so the window token comes from
                    // the focused view and the search box loses focus.
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                    		getActivity().getCurrentFocus().getWindowToken(), 0);
                    
                    handled = true;
                }
                return handled;
            }
        });
		// The listeners above use this view and the mask, which are assigned here; that is safe
		// because none of the callbacks can fire before onCreateView returns.
		mSearchFocusDummy = (ViewGroup)v.findViewById(R.id.header_focus_dummy);
		mAreaListContainer = (ViewGroup)v.findViewById(R.id.fragment_weather_area_list_container);
		// Consumes every touch so that none reaches the views beneath the list container.
		mAreaListContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mUnderSearchMask = (ViewGroup)v.findViewById(R.id.fragment_weather_area_under_search_mask);
		mUnderSearchMask.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
	            // ソフトキーボードを閉じる
	            mSearchFocusDummy.requestFocus();
	            InputMethodManager inputMethodManager =
	                    (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            inputMethodManager.hideSoftInputFromWindow(
	            		getActivity().getCurrentFocus().getWindowToken(), 0);

				// Returning false leaves the touch unconsumed by this listener after the keyboard
				// is hidden.
				return false;
			}
		});
		
		// Runs after the views are found, because both callbacks change the loading and not-found
		// views.
		setupListeners();
		
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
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
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// Results of a search remain in place when the box still holds text.
		if (mSearchBox.getText().toString().equals("")) {
			loadSearchHistory();
		}
	}
	
	/**
	 * The callback replaces the list contents on each response; with no results, or when access
	 * fails, it shows the not-found view.
	 */
	private void setupListeners() {
		
		// 住所リクエストコールバック
		mWeatherAreaListener = new FailOverOnLoadListener<WeatherAreaListModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, WeatherAreaListModel model) {
				super.onLoad(url, model);
				
				mSearchLoading.setVisibility(View.GONE);
				
				// アダプタリスト初期化
				mWeatherAreaAdapter.clear();
				mWeatherAreaList.clear();
				// An empty result list shows the not-found view and leaves the list empty.
				if (model.getAreaResults().size() > 0) {
					mSearchNotFound.setVisibility(View.GONE);
				} else {
					mSearchNotFound.setVisibility(View.VISIBLE);
				}
				
				for(WeatherAreaListModel.WeatherArea area : model.getAreaResults()) {
					mWeatherAreaAdapter.add(area.getAddress());
					
					Log.d("Weather", "adding area " + area.getAddress());
					mWeatherAreaList.add(area);
				}
				mWeatherAreaAdapter.notifyDataSetChanged();
			}
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
				super.onFailAccess(url, message, httpResponseCode, isPostAccess);

				mSearchLoading.setVisibility(View.GONE);
				mSearchNotFound.setVisibility(View.VISIBLE);
			}
		};
	}
	
	/**
	 * 端末の「戻る」キー押下処理
	 * 画面でキー制御する場合はこのメソッドをオーバーライドする。
	 * <ul>
	 * <li>スーパークラスのメソッドは呼ばない</li>
	 * </ul>
	 * 
	 * @param keyCode 具体的なキー種別
	 * @param event キーイベントオブジェクト
	 * @return 
	 * 	true: キー制御した場合。falseを返すとイベントパススルー
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Always returns false, so the back key passes through to default handling.
		boolean ret = false;
		
		return ret;
	}
	
	private void searchForArea(String area) {
		// Sends a text query restricted to Japan with Japanese results, using the API key from
		// string resources.
		RequestUrlUtil reqUrl = new RequestUrlUtil("https://maps.googleapis.com/maps/api/place/textsearch/json");
		reqUrl.putParam("key", getString(R.string.geolocation_api_key));
		reqUrl.putParam("sensor", "false");
		reqUrl.putParam("language", "ja");
		reqUrl.putParam("components", "country:JP");
		reqUrl.putParam("query", area);
		
		// The loading view stays visible until the listener's onLoad or onFailAccess hides it.
		mSearchLoading.setVisibility(View.VISIBLE);
		mClient.requestCachelessGet(reqUrl.getGetUrl(), WeatherAreaListModel.class, mWeatherAreaListener);
	}
	
	private void loadSearchHistory() {
		
		// アダプタリスト初期化
		mWeatherAreaAdapter.clear();
		mWeatherAreaList.clear();
		
		String historyJSON = mSetting.getString("weather_location_history");
		
		// An empty history skips parsing, but the list is still cleared and refreshed.
		if (!historyJSON.equals("")) {
			try {
				
				JSONArray historyArray = new JSONArray(historyJSON);
				WeatherAreaListModel model = new WeatherAreaListModel();
				
				for(int i = 0; i < historyArray.length(); i++){
					
					// WeatherArea is an inner class, so an outer model instance is needed to
					// create it.
					WeatherAreaListModel.WeatherArea area = model.new WeatherArea();
					area.setDataFromJSON(historyArray.getJSONObject(i));
					mWeatherAreaList.add(area);
					
					mWeatherAreaAdapter.add(area.getAddress());
					
				}
			} catch (JSONException e) {
				// A parse error keeps the entries added before the bad element.
				e.printStackTrace();
			}
		}
		mWeatherAreaAdapter.notifyDataSetChanged();
	}
}
