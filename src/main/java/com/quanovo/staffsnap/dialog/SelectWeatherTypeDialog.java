/*
 * Lets the user choose whether weather is shown for a chosen area or for the current position, and
 * reports the choice to the host activity, which must implement ModalDialogListener. The area
 * button closes the dialog at once with weather_type "area". The position button reads a location
 * and sends a reverse-geocoding request, swapping the buttons for a loading view. If the location
 * service is off, it opens the system location settings and retries 3000 ms after the fragment
 * resumes. A successful lookup stores the first locality and its coordinates in AppSettingManager,
 * moves it to the front of a JSON history, closes the dialog and reports "gps".
 */
package com.quanovo.staffsnap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.quanovo.libv2.location.LocationUpdater;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.model.WeatherAreaListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 天気情報を選択するダイアログ.
 *
 */
public class SelectWeatherTypeDialog extends DialogFragment {

	/** タグ */
	private static final String TAG = SelectWeatherTypeDialog.class.getSimpleName();

	/** ダイアログを一意に決めるタイプID */
	private static final int TYPE = 2;

	/** 天気情報タイプ:地方 */
	public static final String WEATHER_TYPE_AREA = "area";

	/** 天気情報タイプ:GPSから取得した位置 */
	public static final String WEATHER_TYPE_GPS = "gps";

	/** 天気情報タイプの指定を表すキー名 */
	public static final String WEATHER_TYPE = "weather_type";

	/** 地点が見つからなかったことを表す値 */
	public static final double NOT_FOUND_LOCATION = 99999;

	/** 現在地取得 */
	private LocationUpdater mLocationUpdater;

	/** 通信用 */
	private JsonCacheManager mClient;

	/** 設定 */
	private AppSettingManager mSetting;

	/** 読み込み完了後の動作 */
	private FailOverOnLoadListener<WeatherAreaListModel> mWeatherAreaListener;

	/** 自分のダイアログ */
	private Dialog mDialog;

	/** ボタンエリア */
	private ViewGroup mButtonArea;

	/** ロード中エリア */
	private ViewGroup mLoadingArea;

	/** ダイアログのリスナー */
	private ModalDialogListener mListener;

	/** GPSからの位置取得待ちフラグ */
	private boolean isWaitingForGPS = false;

	/** GPS再取得用ハンドラ */
	private final Handler mRetryHandler = new Handler();

	/** GPS再取得処理 */
	private final Runnable mRetryRunnable = new Runnable() {
		// Runs once, 3000 ms after onResume, when the user has come back from location settings.
		// It clears the flag first so a later resume does not schedule another retry. It passes
		// false so that a service that is still off only brings the buttons back, instead of
		// opening settings again.
		public void run() {
			isWaitingForGPS = false;
			getLocation(false);
		}
	};

	/**
	 * アクティビティへのアタッチ時の処理.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// ModalDialogListenerが実装されているかチェックする。
		try {
			// The catch turns any exception from this block into a ClassCastException with the
			// same message. That includes a failure in the three constructors below, not just a
			// host that does not implement the listener.
			mListener = (ModalDialogListener) activity;

			mLocationUpdater = new LocationUpdater(activity);

			// Built here because the listener created in onCreate receives mClient, and onAttach
			// runs before onCreate.
			mClient = JsonCacheManagerBuilder.build(
					activity.getApplicationContext());

			mSetting = new AppSettingManager(activity);

		} catch (Exception e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ModalDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The callbacks use mButtonArea, mLoadingArea and mDialog, which are only assigned in
		// onCreateDialog. They fire only after getLocation sends a request, and that can only
		// happen once the dialog exists.
		mWeatherAreaListener = new FailOverOnLoadListener<WeatherAreaListModel>(
				getActivity(), mClient) {
			
			@Override
			public void onFailAccess(String url, String errorMessage,
					int resultCode, boolean isPostAccess) {
				super.onFailAccess(url, errorMessage, resultCode, isPostAccess);
				
				// Brings the buttons back so the user can try again or pick an area.
				mButtonArea.setVisibility(View.VISIBLE);
				mLoadingArea.setVisibility(View.GONE);
				
				Toast.makeText(getActivity(), "現在位置を取得できませんでした。見通しの良い場所でお試し下さい。", 
						Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onLoad(String url, WeatherAreaListModel response) {
				super.onLoad(url, response);
				// Only the first result is used. An empty list means no locality matched the
				// coordinates.
				if (response.getAreaResults().size() > 0) {
					
					mDialog.dismiss();
					
					WeatherAreaListModel.WeatherArea area = response.getAreaResults().get(0);
					
					// Latitude and longitude are stored as strings. weather_location_changed is
					// set to true alongside them.
					mSetting.setString("weather_location_name", 
							area.getAddress());
					mSetting.setString("weather_location_lat", area.getLat());
					mSetting.setString("weather_location_lng", area.getLng());
					mSetting.setBoolean("weather_location_changed", true);
					
					String historyJSON = mSetting.getString(
							"weather_location_history");
					// An empty stored value is treated as an empty array so the first save parses.
					if (historyJSON.equals("")) {
						historyJSON = "[]";
					}
					try {
						JSONArray oldHistoryArray = new JSONArray(historyJSON);
						JSONArray newHistoryArray = new JSONArray();

						// The new area goes first, then the old entries, skipping any whose
						// formattedAddress matches the new area. For example, old [A, B, C] with
						// new B becomes [B, A, C], so duplicates collapse.
						newHistoryArray.put(area.toJSON());
						for (int i = 0; i < oldHistoryArray.length(); i++) {
							if (oldHistoryArray.getJSONObject(i).getString("formattedAddress")
									.equals(area.getFormattedAddress())) {
								continue;
							}
							newHistoryArray.put(oldHistoryArray.getJSONObject(i));
						}
						
						historyJSON = newHistoryArray.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mSetting.setString("weather_location_history", 
							historyJSON);

					// The host first hears that no modal dialog is showing, then receives TYPE 2
					// with weather_type "gps". The area button does the same with "area".
					Bundle args = new Bundle();
					args.putString(WEATHER_TYPE, WEATHER_TYPE_GPS);
					mListener.setShowingModalDialog(false);
					mListener.onModalDialogClick(TYPE, args);

				} else {
					// A lookup that returns no locality is handled like a failure: the user sees a
					// message and the buttons again.
					Toast.makeText(getActivity(), "現在位置を取得できませんでした。見通しの良い場所でお試し下さい。", 
							Toast.LENGTH_LONG).show();
					mButtonArea.setVisibility(View.VISIBLE);
					mLoadingArea.setVisibility(View.GONE);
				}
			}
		};
	}

	/**
	 * ダイアログを作成する.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_ModalDialog);
		mDialog = new Dialog(getActivity());
		// Android requires requestFeature before setContentView. The window is made untitled,
		// transparent and full-screen so the layout draws the whole dialog.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_select_weather_type);
		mDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		mDialog.findViewById(R.id.dialog_select_weather_type_area)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mDialog.dismiss();
						Bundle args = new Bundle();
						args.putString(WEATHER_TYPE, WEATHER_TYPE_AREA);
						mListener.setShowingModalDialog(false);
						mListener.onModalDialogClick(TYPE, args);
					}
				});
		mDialog.findViewById(R.id.dialog_select_weather_type_gps)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// true means that a disabled location service sends the user to the
						// settings screen.
						getLocation(true);
					}
				});

		mButtonArea = (ViewGroup) mDialog
				.findViewById(R.id.dialog_select_weather_buttons);
		mLoadingArea = (ViewGroup) mDialog
				.findViewById(R.id.dialog_select_weather_loading);
		// Only the buttons show at first. getLocation and the listener swap the two areas.
		mLoadingArea.setVisibility(View.GONE);

		return mDialog;
	}
	
	/**
	 * GPSから現在位置を取得する.
	 */
	private void getLocation(boolean enableSettingIntent) {
		
		if (mLocationUpdater.checkGPSService()) {
			
			// 99999 lies outside every valid latitude (±90) and longitude (±180), so it marks "no
			// fix". If the updater returns null, both values stay at this marker.
			double lat = NOT_FOUND_LOCATION;
			double lng = NOT_FOUND_LOCATION;
			Location location = mLocationUpdater.getLocation();
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
			
			if (lat != NOT_FOUND_LOCATION && lng != NOT_FOUND_LOCATION) {
				// The loading view stays up while the request is in flight. Both the success and
				// failure callbacks hide it again.
				mLoadingArea.setVisibility(View.VISIBLE);
				mButtonArea.setVisibility(View.GONE);
				
				RequestUrlUtil util = new RequestUrlUtil(
						"https://maps.googleapis.com/maps/api/geocode/json");
				util.putParam("key", getString(R.string.geolocation_api_key));
				// Coordinates join as "lat,lng", for example 35.68 and 139.76 become
				// "35.68,139.76". result_type locality asks for city-level results in Japanese.
				util.putParam("latlng", lat + "," + lng);
				util.putParam("language", "ja");
				util.putParam("result_type", "locality");
				mClient.requestCachelessGet(util.getGetUrl(), 
						WeatherAreaListModel.class, mWeatherAreaListener);
			} else {
				mButtonArea.setVisibility(View.VISIBLE);
				mLoadingArea.setVisibility(View.GONE);
				
				Toast.makeText(getActivity(), "現在位置を取得できませんでした。見通しの良い場所でお試し下さい。", 
						Toast.LENGTH_LONG).show();
			}
		} else if (enableSettingIntent) {
			// Setting this flag makes onResume start a retry when the user returns from the
			// settings screen.
			isWaitingForGPS = true;
			// 位置情報設定画面起動
			Intent callGPSSettingIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
		} else {
			// Reached only from the retry path while the service is still off. The buttons come
			// back without a message.
			mButtonArea.setVisibility(View.VISIBLE);
			mLoadingArea.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mLocationUpdater.onResume();
		
		// Shows loading during the 3000 ms wait so that getLocation has time to get a fix after
		// the service was turned on.
		if (isWaitingForGPS) {
			mButtonArea.setVisibility(View.GONE);
			mLoadingArea.setVisibility(View.VISIBLE);
			
			mRetryHandler.postDelayed(mRetryRunnable, 3000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Drops a retry still pending. isWaitingForGPS stays true in that case, so the next
		// onResume posts it again.
		mRetryHandler.removeCallbacks(mRetryRunnable);
		mLocationUpdater.onPause();
	}

	@Override
	public void onCancel(DialogInterface d) {
		super.onCancel(d);

		// 本体へのキャンセルコールバック
		if (mListener != null) {
			mListener.setShowingModalDialog(false);
		}
	}
}
