/*
 * Shows a two-day forecast for a stored area and, under it, up to three random snap thumbnails
 * whose tags match the user's gender and the chosen day's weather and temperature. onCreate builds
 * the network clients and both load listeners, and onCreateView binds the views. onResume then
 * calls checkWeatherAreaChanged, which either prompts for an area, fetches the forecast or redraws
 * cached data. A loaded forecast flows through refreshWeatherNews to refreshWeatherTop and then
 * refreshWeatherSnaps, whose snap request ends in loadThumbnails. The forecast list, the selected
 * day index and the shared snap URL are reused by the time-slot buttons, the coordinate button and
 * thumbnail clicks.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.location.LocationUpdater;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.dialog.SelectWeatherTypeDialog;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.WeatherModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

public class SnapWeatherFragment extends EFBaseFragment {

	private static final String				TAG						= "SnapWeatherFragment";

	/**
	 * Daily forecast endpoint; getWeatherNews adds the key, JSON mode and the stored latitude and
	 * longitude as query parameters.
	 */
	private String							GET_WEATHER_BASE_URL	= "http://api.openweathermap.org/data/2.5/forecast/daily";

	/**
	 * Snap search request shared by refreshWeatherSnaps, the coordinate button and
	 * onClickedThumbnail, so all three see the query for the last selected day and time slot.
	 */
	private RequestUrlUtil					mSnapURL;

	private JsonCacheManager				mClient;
	private HttpImageCacheManager			mHICM;
	private AppSettingManager				mSetting;
	private LocationUpdater					mLocationUpdater;

	private FailOverOnLoadListener<WeatherModel>	mWeatherGetListener;
	private FailOverOnLoadListener<SnapListModel>	mSnapListener;

	/**
	 * Day picked in the forecast rows, 0 or 1; the time-slot buttons reuse it when they re-query
	 * snaps.
	 */
	private int								mCurrentDayIndex		= 0;
	private String							mCurrentWeatherTag		= "";

	private String							mCurrentAreaName;
	private String							mCurrentAreaLat;
	private String							mCurrentAreaLng;

	private TopActivity						mTopActivity;

	private TextView						mWeatherAreaText;

	private ViewGroup						mWeatherBaseArea;
	private ViewGroup						mWeatherBaseLoadingArea;
	private ViewGroup						mWeatherBaseEmptyArea;
	private ViewGroup						mThumbnailCoordinateButtonSeparator;

	private TextView						_weatherTopDateTv;
	private TextView						_weatherTopDayTv;
	private TextView						_weatherMaxTempTv;
	private TextView						_weatherMinTempTv;
	private TextView						_weatherMaxTempDiff;
	private TextView						_weatherMinTempDiff;
	private TextView						_weatherPopTv;

	/**
	 * One view per forecast row; its position matches the index into _weekData.
	 */
	private ArrayList<View>					_weekCalViewList;

	private ImageView						_weatherTopIconIm;

	/**
	 * Parsed forecast days; null means a fetch is needed, which checkWeatherAreaChanged relies on.
	 */
	private ArrayList<WeatherModel.WeaterListData>	_weekData;

	/**
	 * Time-slot codes for refreshWeatherSnaps; each picks which daily temperature drives the snap
	 * tags.
	 */
	private final static int				WEATHER_MORNING			= 0;
	private final static int				WEATHER_AFTERNOON		= 1;
	private final static int				WEATHER_NIGHT			= 2;
	private ToggleButton					mButtonMorning;
	private ToggleButton					mButtonAfternoon;
	private ToggleButton					mButtonNight;

	private ViewGroup						mGPSOffArea;
	private ImageButton						mCoordinateButton;

	private ArrayList<ImageView>			mThumbnailViews;
	private ArrayList<SnapListModel.SnapData>	mThumbnailSnaps;
	/**
	 * Parallel to THUMBNAIL_CONTAINER_IDS: slot i pairs image i with container i, so both arrays
	 * must keep the same length.
	 */
	private static int[]					THUMBNAIL_IDS			= new int[] { R.id.weather_thumbnail_image1, R.id.weather_thumbnail_image2,
																					R.id.weather_thumbnail_image3 };
	private ArrayList<ViewGroup>			mThumbnailContainerViews;
	private static int[]					THUMBNAIL_CONTAINER_IDS	= new int[] { R.id.weather_thumbnail_layer1, R.id.weather_thumbnail_layer2, R.id.weather_thumbnail_layer3 };

	private ViewGroup						mThumbnailLoadingArea;
	private ViewGroup						mThumbnailArea;
	private ViewGroup						mThumbnailEmptyArea;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();

		mTopActivity = (TopActivity) getActivity();
		mClient = JsonCacheManagerBuilder.build(mTopActivity);
		mHICM = new HttpImageCacheManager(mTopActivity);
		mSetting = new AppSettingManager(mTopActivity);

		_weekCalViewList = new ArrayList<View>();

		// Starts empty so onClickedThumbnail can run before any snap list has loaded.
		mThumbnailSnaps = new ArrayList<SnapListModel.SnapData>();
		mSnapURL = new RequestUrlUtil(AppConfig.getURLSnapsForGET());
		mLocationUpdater = new LocationUpdater(mTopActivity);

		setupListeners();
	}

	/**
	 * Switches the forecast panel to its loading state and requests the forecast for the stored
	 * coordinates; the reply goes to mWeatherGetListener, which stores the day list and redraws.
	 */
	private void getWeatherNews() {
		Log.d("Weather", "getWeatherNews");
		mWeatherBaseArea.setVisibility(View.GONE);
		mWeatherBaseEmptyArea.setVisibility(View.GONE);
		mWeatherBaseLoadingArea.setVisibility(View.VISIBLE);

		mWeatherAreaText.setText(mCurrentAreaName);

		RequestUrlUtil reqUtil = new RequestUrlUtil(GET_WEATHER_BASE_URL);
		reqUtil.putParam("APPID", "YOUR_OPENWEATHERMAP_APPID");
		reqUtil.putParam("mode", "json");
		reqUtil.putParam("lat", mCurrentAreaLat);
		reqUtil.putParam("lon", mCurrentAreaLng);

		mClient.requestGetNonToken(reqUtil.getGetUrl(), WeatherModel.class, mWeatherGetListener);
	}

	private void setupListeners() {

		mWeatherGetListener = new FailOverOnLoadListener<WeatherModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, WeatherModel model) {
				Log.d("Weather", "mWeatherGetListener.onLoad");
				model.getData();

				_weekData = model.getList();
				refreshWeatherNews();
			}

			@Override
			public void onFailAccess(String url, String reason, int errorCode, boolean isPOST) {
				super.onFailAccess(url, reason, errorCode, isPOST);
			}
		};

		mSnapListener = new FailOverOnLoadListener<SnapListModel>(getActivity(), mClient) {
			@Override
			public void onLoad(String url, SnapListModel model) {
				super.onLoad(url, model);
				Log.d("Weather", "mSnapListener.onload");

				// Overwrites the list that onClickedThumbnail searches, so a click after a new
				// load looks up ids in the newest result.
				mThumbnailSnaps = model.getData();
				loadThumbnails();

			}

			@Override
			public void onFailAccess(String url, String reason, int errorCode, boolean isPOST) {
				super.onFailAccess(url, reason, errorCode, isPOST);
			}
		};

	}

	/**
	 * Fills each row with the day at the same index in _weekData, then selects day 0 in the top
	 * panel; with no data only the empty panel is shown.
	 */
	private void refreshWeatherNews() {
		Log.d("Weather", "refreshWeatherNews");

		mWeatherBaseLoadingArea.setVisibility(View.GONE);

		if (_weekCalViewList != null && _weekData != null) {
			// Iterates over the row views, not the data, so _weekData is read at indexes 0 up to
			// the number of rows minus one.
			for (int i = 0; _weekCalViewList.size() > i; i++) {

				View dayView = _weekCalViewList.get(i);

				TextView date = (TextView) dayView.findViewById(R.id.list_row_week_weather_date);
				TextView day = (TextView) dayView.findViewById(R.id.list_row_week_weather_day);
				ImageView im = (ImageView) dayView.findViewById(R.id.list_row_week_weather_weater_icon);
				TextView textMaxTemp = (TextView) dayView.findViewById(R.id.fragment_snap_weather_max_temp);
				TextView textMaxTempDiff = (TextView) dayView.findViewById(R.id.fragment_snap_weather_max_temp_diff);
				TextView textMinTemp = (TextView) dayView.findViewById(R.id.fragment_snap_weather_min_temp);
				TextView textMinTempDiff = (TextView) dayView.findViewById(R.id.fragment_snap_weather_min_temp_diff);
				TextView textPop = (TextView) dayView.findViewById(R.id.fragment_snap_weather_pop);

				WeatherModel.WeaterListData dayData = _weekData.get(i);

				// The first row gets the label for today and every later row the label for
				// tomorrow.
				date.setText(i == 0 ? "今日" : "明日");
				day.setText("　" + dayData.getMonthDay() + "(" + dayData.getWeekdayJapanese() + ")");

				// Today Max
				int tempHighToday = WeatherModel.tempAsInt(dayData.getTemp().getMax());
				textMaxTemp.setText(String.valueOf(tempHighToday) + "℃");

				// Today Min
				int tempLowToday = WeatherModel.tempAsInt(dayData.getTemp().getMin());
				textMinTemp.setText(String.valueOf(tempLowToday) + "℃");

				// Only a row after the first has a previous day to compare with, so row 0 hides
				// both difference labels.
				if (i > 0) {
					// temp diff
					DecimalFormat decimalFormat = new DecimalFormat("+0;-0");

					WeatherModel.WeaterListData yesterday = _weekData.get(i - 1);

					// Yesterday Max
					int tempHighYesterday = WeatherModel.tempAsInt(yesterday.getTemp().getMax());

					// Today Max - Yesterday Max
					long highDiff = tempHighToday - tempHighYesterday;
					String highDiffText = decimalFormat.format(highDiff);
					textMaxTempDiff.setText(" [" + highDiffText + "℃]");

					// Yesterday Min
					int tempLowYesterday = WeatherModel.tempAsInt(yesterday.getTemp().getMin());

					// Today Min - Yesterday Min
					long lowDiff = tempLowToday - tempLowYesterday;
					String lowDiffText = decimalFormat.format(lowDiff);
					textMinTempDiff.setText(" [" + lowDiffText + "℃]");

					textMaxTempDiff.setVisibility(View.VISIBLE);
					textMinTempDiff.setVisibility(View.VISIBLE);
				}
				else {
					textMaxTempDiff.setVisibility(View.GONE);
					textMinTempDiff.setVisibility(View.GONE);
				}

				// weather tag
				String main = ((WeatherModel.Weather) dayData.getWeather().get(0)).getMain();
				// An empty or null condition leaves the icon unchanged; anything other than clouds
				// or rain gets the sunny icon.
				if (main != null && main.length() != 0) {
					if (main.toLowerCase().equals("clouds")) {
						im.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_cloud));
					}
					else if (main.toLowerCase().equals("rain")) {
						im.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_rainy));
					}
					else {
						im.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_sunny));
					}
				}

				// Precipitation, rounded up to whole millimetres
				float basePrecip = Float.parseFloat(dayData.getPrecip());
				int roundedPrecip = (int) Math.ceil(basePrecip);
				textPop.setText(roundedPrecip + "mm");

				// The row index is stored on the icon so the one touch handler can tell which day
				// was touched.
				im.setTag(Integer.valueOf(i));
				im.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Integer tag = (Integer) v.getTag();
						refreshWeatherTop(tag);
						// Returning false leaves the touch unconsumed, so the view still gets its
						// normal handling after the day is selected.
						return false;
					}
				});

			}

			mWeatherBaseArea.setVisibility(View.VISIBLE);
			refreshWeatherTop(0);

		}
		else {
			mWeatherBaseEmptyArea.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows one day in the large top panel, records it as the selected day and restarts the snap
	 * search for that day in the morning slot.
	 */
	private void refreshWeatherTop(Integer index) {
		Log.d("Weather", "refreshWeatherTop:" + index);

		WeatherModel.WeaterListData data = _weekData.get(index);
		mCurrentDayIndex = index.intValue();

		String main = ((WeatherModel.Weather) data.getWeather().get(0)).getMain();
		// Same condition-to-icon mapping as the rows, with case ignored; an empty condition keeps
		// the previous icon.
		if (!(main == null || main.length() == 0)) {
			if (main.equalsIgnoreCase("clouds")) {
				_weatherTopIconIm.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_cloud));
			}
			else if (main.equalsIgnoreCase("rain")) {
				_weatherTopIconIm.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_rainy));
			}
			else {
				_weatherTopIconIm.setImageDrawable(getResources().getDrawable(R.drawable.weather_icon_sunny));
			}
		}

		_weatherTopDateTv.setText(data.getMonthDay());
		_weatherTopDayTv.setText("(" + data.getWeekdayJapanese() + ")");

		int tempHighToday = WeatherModel.tempAsInt(data.getTemp().getMax());
		_weatherMaxTempTv.setText(String.valueOf(tempHighToday) + "℃");

		int tempLowToday = WeatherModel.tempAsInt(data.getTemp().getMin());
		_weatherMinTempTv.setText(String.valueOf(tempLowToday) + "℃");

		// Differences are against the previous list entry, so day 0 shows blank labels instead of
		// a difference.
		if (index.intValue() > 0) {
			DecimalFormat decimalFormat = new DecimalFormat("+0;-0");

			WeatherModel.WeaterListData yesterday = _weekData.get(index.intValue() - 1);

			int tempHighYesterday = WeatherModel.tempAsInt(yesterday.getTemp().getMax());
			long highDiff = tempHighToday - tempHighYesterday;
			String highDiffText = decimalFormat.format(highDiff);
			_weatherMaxTempDiff.setText(" [ " + highDiffText + "℃ ]");

			int tempLowYesterday = WeatherModel.tempAsInt(yesterday.getTemp().getMin());
			long lowDiff = tempLowToday - tempLowYesterday;
			String lowDiffText = decimalFormat.format(lowDiff);
			_weatherMinTempDiff.setText(" [ " + lowDiffText + "℃ ]");

		}
		else {
			_weatherMaxTempDiff.setText("");
			_weatherMinTempDiff.setText("");
		}

		// Unlike the rows, the top panel shows the precipitation string unrounded.
		_weatherPopTv.setText(data.getPrecip() + "mm");

		mWeatherBaseArea.setVisibility(View.VISIBLE);

		refreshWeatherSnaps(index, WEATHER_MORNING);
	}

	/**
	 * Highlights the selected day, syncs the three slot buttons, builds the tag query from gender,
	 * weather and slot temperature, and starts the snap request with the thumbnails in a loading
	 * state.
	 */
	private void refreshWeatherSnaps(int dayIndex, int time) {
		Log.d("Weather", "refreshWeatherSnaps:" + dayIndex + "," + time);

		WeatherModel.WeaterListData data = _weekData.get(dayIndex);

		for (int i = 0; _weekCalViewList.size() > i; i++) {
			ViewGroup outline = (ViewGroup) _weekCalViewList.get(i).findViewById(R.id.list_row_week_weather_outline);

			int colorRes;
			// Only the selected day's row gets the red outline; all others are reset to white.
			colorRes = (i == dayIndex ? R.color.red : R.color.white);

			outline.setBackgroundColor(getResources().getColor(colorRes));
		}

		String tempString;
		// Afternoon uses the day temperature and night the night one; morning and any unknown code
		// use the morning one and check only the morning button.
		switch (time) {
			case WEATHER_AFTERNOON:
				tempString = data.getTemp().getDay();
				mButtonMorning.setChecked(false);
				mButtonAfternoon.setChecked(true);
				mButtonNight.setChecked(false);
				break;
			case WEATHER_NIGHT:
				tempString = data.getTemp().getNight();
				mButtonMorning.setChecked(false);
				mButtonAfternoon.setChecked(false);
				mButtonNight.setChecked(true);
				break;
			case WEATHER_MORNING:
			default:
				tempString = data.getTemp().getMorn();
				mButtonMorning.setChecked(true);
				mButtonAfternoon.setChecked(false);
				mButtonNight.setChecked(false);
				break;
		}

		int temp = WeatherModel.tempAsInt(tempString);
		String tempTag = WeatherModel.tagpForTemp(tempString);
		String weatherTag = ((WeatherModel.Weather) data.getWeather().get(0)).tagpForWeather();

		// Combine gender, weather and temperature tags
		String tagp = "(and%20" + mTopActivity.getGenderTagp() + "%20(and%20" + weatherTag + "%20" + tempTag + "))";

		Log.d("Weather", "temp is " + temp);
		Log.d("Weather", "weather is " + ((WeatherModel.Weather) data.getWeather().get(0)).getMain());
		Log.d("Weather", "tagp=" + tagp);

		// Weather Snap URI
		mSnapURL.clreaAllParams();
		mSnapURL.putParam("_execution_mode", "production");
		mSnapURL.putParam("start", "0");
		// Page size 40; onClickedThumbnail's end-of-data check uses the same number.
		mSnapURL.putParam("limit", "40");
		mSnapURL.putParam("tagp", tagp);

		// Set as weather tag parameter
		mCurrentWeatherTag = tagp;
		mSnapURL.putParam("with", "content,like,count~like~total,count~pageview~total");

		// set Nonimage into thumbnail views
		for (int i = 0; i < THUMBNAIL_IDS.length; i++) {
			mThumbnailViews.get(i).setImageResource(R.drawable.nonimage);
		}

		mThumbnailArea.setVisibility(View.GONE);
		mCoordinateButton.setVisibility(View.GONE);
		mThumbnailEmptyArea.setVisibility(View.GONE);
		mThumbnailLoadingArea.setVisibility(View.VISIBLE);

		// Get weather snaps
		mClient.requestGet(mSnapURL.getGetUrl(), SnapListModel.class, mSnapListener);
	}

	/**
	 * Shows up to three snaps drawn in random order from the last search, or the empty panel when
	 * the result is null or empty.
	 */
	public void loadThumbnails() {
		Log.d("Weather", "loadThumbnails");

		mThumbnailLoadingArea.setVisibility(View.GONE);

		if (mThumbnailSnaps != null && mThumbnailSnaps.size() != 0) {

			mThumbnailEmptyArea.setVisibility(View.GONE);

			// Randomize thumbnail snaps
			ArrayList<SnapListModel.SnapData> shuffledList = new ArrayList<SnapListModel.SnapData>(mThumbnailSnaps);
			Collections.shuffle(shuffledList);

			// Make coordinate button visible
			mCoordinateButton.setVisibility(View.VISIBLE);

			mThumbnailArea.setVisibility(View.VISIBLE);
			for (int i = 0; i < THUMBNAIL_IDS.length; i++) {

				// With fewer snaps than slots the extra slots are left with the placeholder set in
				// refreshWeatherSnaps.
				if (shuffledList.size() > i) {
					final SnapListModel.SnapData snap = shuffledList.get(i);

					final ArrayList<ImageData> imageDataList = snap.getImages();
					// A snap without images hides its container as INVISIBLE, which keeps its
					// space in the row.
					if (imageDataList.size() == 0) {
						mThumbnailContainerViews.get(i).setVisibility(View.INVISIBLE);
						continue;
					}

					mThumbnailArea.setVisibility(View.VISIBLE);

					String baseImageURL = imageDataList.get(0).getUrl();
					String requestImageURL;
					// Below API level 11 the thumbnail-size image URL is requested instead of the
					// default-size one.
					if (11 > Build.VERSION.SDK_INT) {
						requestImageURL = S3ImageUrl.changeToThumbImage(baseImageURL);
					}
					else {
						requestImageURL = S3ImageUrl.changeToDefaultImage(baseImageURL);
					}

					mThumbnailContainerViews.get(i).setVisibility(View.VISIBLE);
					// Slot index copied to a final local so the image callback writes to the slot
					// it was requested for.
					final int index = i;
					mHICM.request(requestImageURL, null, R.anim.image_faidin, new HttpImageCacheManager.OnLoadImageListener() {

						@Override
						public boolean onLoadImage(Bitmap bitmap, boolean isCache, String url, ImageView view, View rootView, Animation anim) {
							mThumbnailViews.get(index).setImageBitmap(bitmap);
							// The click handler is attached only after the image arrives, so a
							// slot still showing the placeholder opens nothing.
							mThumbnailViews.get(index).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									onClickedThumbnail(snap.getId());
								}
							});
							return false;
						}

						@Override
						public boolean onFailDownload(String url, ImageView view, View rootView, Animation anim) {
							return false;
						}
					});
				}

			}

		}
		else {
			mThumbnailEmptyArea.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("Weather", "SnapWeatherFragment.onCreateView");
		// Views are rebound on each creation; fields from an earlier view are replaced here.
		View view = inflater.inflate(R.layout.fragment_snap_weather, container, false);

		// The row list lives from onCreate, so it is cleared before adding this view's two rows,
		// keeping its size at two.
		_weekCalViewList.clear();
		_weekCalViewList.add(view.findViewById(R.id.fragment_snap_weather_1));
		_weekCalViewList.add(view.findViewById(R.id.fragment_snap_weather_2));

		mWeatherBaseArea = (ViewGroup) view.findViewById(R.id.fragment_snap_weather_base);
		mWeatherBaseLoadingArea = (ViewGroup) view.findViewById(R.id.fragment_snap_weather_base_loading);
		mWeatherBaseEmptyArea = (ViewGroup) view.findViewById(R.id.fragment_snap_weather_base_empty);

		_weatherTopIconIm = (ImageView) view.findViewById(R.id.fragment_snap_weather_topicon);
		_weatherTopDateTv = (TextView) view.findViewById(R.id.fragment_snap_weather_top_date);
		_weatherTopDayTv = (TextView) view.findViewById(R.id.fragment_snap_weather_top_day);
		_weatherMaxTempTv = (TextView) view.findViewById(R.id.fragment_snap_weather_max_temp);
		_weatherMaxTempDiff = (TextView) view.findViewById(R.id.fragment_snap_weather_max_temp_diff);
		_weatherMinTempTv = (TextView) view.findViewById(R.id.fragment_snap_weather_min_temp);
		_weatherMinTempDiff = (TextView) view.findViewById(R.id.fragment_snap_weather_min_temp_diff);
		_weatherPopTv = (TextView) view.findViewById(R.id.fragment_snap_weather_pop);

		// Separator between thumbnail and coordinate button
		mThumbnailCoordinateButtonSeparator = (ViewGroup) view.findViewById(R.id.fragment_snap_weather_thumbnail_coordinate_button_separator);

		mThumbnailViews = new ArrayList<ImageView>();
		mThumbnailContainerViews = new ArrayList<ViewGroup>();
		// Both lists are filled in step from the paired id arrays, so index i addresses the same
		// slot in each.
		for (int i = 0; i < THUMBNAIL_IDS.length; i++) {
			ImageView imageView = (ImageView) view.findViewById(THUMBNAIL_IDS[i]);
			mThumbnailViews.add(imageView);

			ViewGroup viewGroup = (ViewGroup) view.findViewById(THUMBNAIL_CONTAINER_IDS[i]);
			mThumbnailContainerViews.add(viewGroup);

		}
		mThumbnailLoadingArea = (ViewGroup) view.findViewById(R.id.weather_thumbnail_loading_area);
		mThumbnailArea = (ViewGroup) view.findViewById(R.id.weather_thumbnail_area);
		mThumbnailEmptyArea = (ViewGroup) view.findViewById(R.id.weather_thumbnail_empty_area);

		mButtonMorning = (ToggleButton) view.findViewById(R.id.button_morning);
		mButtonAfternoon = (ToggleButton) view.findViewById(R.id.button_afternoon);
		mButtonNight = (ToggleButton) view.findViewById(R.id.button_night);
		// Morning starts checked, matching the slot refreshWeatherTop always requests first.
		mButtonMorning.setChecked(true);
		mButtonAfternoon.setChecked(false);
		mButtonNight.setChecked(false);

		mButtonMorning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles before this runs: if it is now checked a new slot was picked
				// and snaps reload; if it was unchecked it is re-checked, so clicking the active
				// slot changes nothing.
				if (mButtonMorning.isChecked())
					refreshWeatherSnaps(mCurrentDayIndex, WEATHER_MORNING);
				else
					mButtonMorning.setChecked(true);
			}
		});

		mButtonAfternoon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mButtonAfternoon.isChecked())
					refreshWeatherSnaps(mCurrentDayIndex, WEATHER_AFTERNOON);
				else
					mButtonAfternoon.setChecked(true);
			}
		});

		mButtonNight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mButtonNight.isChecked())
					refreshWeatherSnaps(mCurrentDayIndex, WEATHER_NIGHT);
				else
					mButtonNight.setChecked(true);
			}
		});

		mCoordinateButton = (ImageButton) view.findViewById(R.id.fragment_snap_weather_coordinate_button);
		mCoordinateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copy getURL into variable and cut shared server url
				String searchQuery = mSnapURL.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");

				SnapGridFragment fragment = new SnapGridFragment();
				Bundle bundle = new Bundle();
				bundle.putString("snap_tab_title", "Search");
				bundle.putString("extra_mode", "mode_search");
				bundle.putString("extra_search", searchQuery);
				bundle.putBoolean("extra_show_menu", true);
				fragment.setArguments(bundle);
				((EFBaseActivity) getActivity()).showFragment(fragment);
			}
		});

		mGPSOffArea = (ViewGroup) view.findViewById(R.id.fragment_snap_weather_base_gps_off);
		// Hides the GPS-off panel and opens the system location settings screen.
		view.findViewById(R.id.fragment_weather_btn_gps).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGPSOffArea.setVisibility(View.GONE);
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});

		mWeatherAreaText = (TextView) view.findViewById(R.id.fragment_snap_weather_area_name);
		// Tapping the area name opens the dialog for choosing how the weather area is set.
		mWeatherAreaText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectWeatherTypeDialog weatherTypeDialog = new SelectWeatherTypeDialog();
				weatherTypeDialog.show(mTopActivity.getSupportFragmentManager(), weatherTypeDialog.getClass().getSimpleName());
			}
		});

		return view;
	}

	/**
	 * Opens the detail screen at the tapped snap; the full current list is handed over through
	 * ActivityBridgeData so the detail screen can page through it.
	 */
	public void onClickedThumbnail(String snapID) {
		// When clicked thumbnail, start SnapDetailFragment
		// Found snap data index
		int snapIndex = 0;
		// The last snap with a matching id wins; with no match the detail screen starts at
		// position 0.
		for (int i = 0; i < mThumbnailSnaps.size(); i++) {
			if (mThumbnailSnaps.get(i).getId().equals(snapID))
				snapIndex = i;
		}

		// Save thumbnail snaps data into activity bridge data
		ActivityBridgeData.snaps = mThumbnailSnaps;

		Fragment fragment = new SnapDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("extras_position_of_start_of_having_data", 0);
		bundle.putInt("extras_current_position", snapIndex);
		bundle.putBoolean("extras_use_bridge_data_for_snap", true);
		bundle.putString("extra_mode", "mode_search");
		bundle.putString("extras_get_url", mSnapURL.getGetUrl());
		// Marks the end of data when the result is smaller than the 40-item page size.
		bundle.putBoolean("extras_end_of_file", (mThumbnailSnaps.size() < 40));

		fragment.setArguments(bundle);
		((EFBaseActivity) getActivity()).showFragment(fragment);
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
		Log.d("Weather", "SnapWeatherFragment.onResume");

		// Runs on every resume so an area picked in another screen is loaded when the user comes
		// back.
		checkWeatherAreaChanged();

	}

	/**
	 * Reads the stored area and chooses one state: no area shows the empty panel and may open the
	 * area dialog, missing data fetches, fewer than seven days shows the empty panel, otherwise
	 * cached data is redrawn.
	 */
	public void checkWeatherAreaChanged() {

		mCurrentAreaName = mSetting.getString("weather_location_name");
		mWeatherAreaText.setText(mCurrentAreaName);
		mCurrentAreaLat = mSetting.getString("weather_location_lat");
		mCurrentAreaLng = mSetting.getString("weather_location_lng");
		boolean areaChanged = mSetting.getBoolean("weather_location_changed");
		if (mCurrentAreaName.equals("")) {
			_weekData = null;
		}
		// The changed flag is reset once used, so a later resume reuses the cached forecast
		// instead of fetching again.
		if (areaChanged) {
			_weekData = null;
			mSetting.setBoolean("weather_location_changed", false);
		}

		if (mCurrentAreaName.equals("")) {
			// Not set area
			Log.d("Weather", "weather area not set");
			mWeatherBaseArea.setVisibility(View.GONE);
			mWeatherBaseLoadingArea.setVisibility(View.GONE);
			mWeatherBaseEmptyArea.setVisibility(View.VISIBLE);

			// The dialog opens only while the weather tab is showing and no other modal dialog is
			// flagged, and it sets the flag itself so later resumes do not open it again.
			if (!mTopActivity.getShowingModalDialog() && mTopActivity.isShowingWeatherTab()) {
				mTopActivity.setShowingModalDialog(true);
				SelectWeatherTypeDialog weatherTypeDialog = new SelectWeatherTypeDialog();
				weatherTypeDialog.show(mTopActivity.getSupportFragmentManager(), weatherTypeDialog.getClass().getSimpleName());
			}
		}
		else if (_weekData == null) {
			// null data
			Log.d("Weather", "weather data is null");
			getWeatherNews();
		}
		else if (_weekData.size() < 7) {
			// empty data
			Log.d("Weather", "weather data is empty");
			mWeatherBaseArea.setVisibility(View.GONE);
			mWeatherBaseLoadingArea.setVisibility(View.GONE);
			mWeatherBaseEmptyArea.setVisibility(View.VISIBLE);
		}
		else {
			// refresh weather
			Log.d("Weather", "weather data is not empty");
			mWeatherBaseArea.setVisibility(View.GONE);
			mWeatherBaseLoadingArea.setVisibility(View.VISIBLE);
			mWeatherBaseEmptyArea.setVisibility(View.GONE);
			refreshWeatherNews();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public void onWeatherModeSelected(Bundle data) {

		// gps select
		if (data.getString("weather_type").equals("gps")) {
			checkWeatherAreaChanged();
		}
		else {
			Intent intent = new Intent(getActivity(), SubActivity.class);
			intent.putExtra("extras_fragment_name", WeatherAreaSelectFragment.class.getSimpleName());
			startActivity(intent);
		}

	}

}
