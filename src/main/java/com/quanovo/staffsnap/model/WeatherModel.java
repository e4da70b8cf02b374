/*
 * Holds weather forecast data as string fields, either one forecast entry or a list of them. Each
 * entry has temperatures, conditions and precipitation, and this class turns parts of it into tag
 * query text. tempAsInt converts a Kelvin reading to whole Celsius. tagpForTemp maps that Celsius
 * value to one or more overlapping band tags joined into an "(or ...)" expression, and
 * Weather.tagpForWeather maps a condition name to one of four weather tags. WeaterListData builds
 * its display strings from an epoch-seconds timestamp through the shared date formatters.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WeatherModel extends BaseCacheModel {
	/**
	 * Tag names for 10-degree bands that start every 5 degrees and so overlap; tagpForTemp decides
	 * which of them a temperature falls in.
	 */
	public static final String TAG_TEMP_MINUS_10_0 = "system.temperature.-10℃__〜__0℃";
	public static final String TAG_TEMP_MINUS_5_5 = "system.temperature.-5℃__〜__5℃";
	public static final String TAG_TEMP_0_10 = "system.temperature.0℃__〜__10℃";
	public static final String TAG_TEMP_5_15 = "system.temperature.5℃__〜__15℃";
	public static final String TAG_TEMP_10_20 = "system.temperature.10℃__〜__20℃";
	public static final String TAG_TEMP_15_25 = "system.temperature.15℃__〜__25℃";
	public static final String TAG_TEMP_20_30 = "system.temperature.20℃__〜__30℃";
	public static final String TAG_TEMP_25_35 = "system.temperature.25℃__〜__35℃";
	public static final String TAG_TEMP_30_40 = "system.temperature.30℃__〜__40℃";
	/**
	 * Weather tags chosen by Weather.tagpForWeather, with TAG_WEATHER_CLEAR doubling as its
	 * fallback.
	 */
	public static final String TAG_WEATHER_CLEAR = "system.weather.晴れ";
	public static final String TAG_WEATHER_CLOUDS = "system.weather.曇り";
	public static final String TAG_WEATHER_RAIN = "system.weather.雨";
	public static final String TAG_WEATHER_SNOW = "system.weather.雪";
	
	/**
	 * Locale.US keeps the month/day digits ASCII whatever the device locale; the two weekday
	 * formatters render the same date's short weekday name in Japanese and in English.
	 */
	private static final SimpleDateFormat FORMAT_MONTH_DAY = new SimpleDateFormat("MM/dd", Locale.US);
	private static final SimpleDateFormat FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	private static final SimpleDateFormat FORMAT_DAY_OF_WEEK_JP = new SimpleDateFormat("E", Locale.JAPAN);
	private static final SimpleDateFormat FORMAT_DAY_OF_WEEK_EN = new SimpleDateFormat("E", Locale.US);
	
	private WeaterListData data;
	private ArrayList<WeaterListData> list;
	
	public WeaterListData getData() {
		return data;
	}
	public void setData(WeaterListData data) {
		this.data = data;
	}
	public ArrayList<WeaterListData> getList() {
		return list;
	}
	public void setList(ArrayList<WeaterListData> list) {
		this.list = list;
	}
	
/**
 * Appends, after a %20 separator, every inclusive band that contains the Celsius value, inside
 * "(or" ... ")". 17 falls in 10–20 and 15–25, giving "(or%20<10–20 tag>%20<15–25 tag>)", while 0
 * hits three bands (at or below 0, −5 to 5, 0 to 10). The first band has no lower limit and the
 * last no upper limit, so every integer matches at least one tag.
 */
public static String tagpForTemp(String tempString) {
		int temp = tempAsInt(tempString);
		String tagp = "(or";
		if (0 >= temp){
			tagp += "%20"+TAG_TEMP_MINUS_10_0;
		}
		if (-5 <= temp && temp <= 5){
			tagp += "%20"+TAG_TEMP_MINUS_5_5;
		}
		if (temp >= 0 && temp <= 10){
			tagp += "%20"+TAG_TEMP_0_10;
		}
		if (5 <= temp && temp <= 15){
			tagp += "%20"+TAG_TEMP_5_15;
		}
		if (10 <= temp && temp <= 20){
			tagp += "%20"+TAG_TEMP_10_20;
		}
		if (15 <= temp && temp <= 25){
			tagp += "%20"+TAG_TEMP_15_25;
		}
		if (20 <= temp && temp <= 30){
			tagp += "%20"+TAG_TEMP_20_30;
		}
		if (25 <= temp && temp <= 35){
			tagp += "%20"+TAG_TEMP_25_35;
		}
		if (30 <= temp){
			tagp += "%20"+TAG_TEMP_30_40;
		}
		tagp += ")";
		return tagp;
	}

	/**
	 * Subtracts 273.15 from the parsed float and truncates toward zero: "290.65" gives 17, and
	 * "273.0" gives −0.15, which becomes 0. Non-numeric text prints a stack trace and returns 0,
	 * which looks the same as a real 0 °C reading.
	 */
	public static int tempAsInt(String tempString) {
		int temp = 0;
		try {
			float tempFloat = Float.parseFloat(tempString);
			temp = (int)(float)(tempFloat - 273.15);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return temp;
	}
	
	/**
	 * One forecast entry; dt is in epoch seconds, and the month/day and weekday getters all derive
	 * from it through getDate.
	 */
	public class WeaterListData {
		private String dt;
		private String pressure;
		private String humidity;
		private String speed;
		private String deg;
		private String clouds;
		private TempData temp;
		private ArrayList<Weather> weather;
		
		public String getDt() {
			return dt;
		}
		public void setDt(String dt) {
			this.dt = dt;
		}
		public String getPressure() {
			return pressure;
		}
		public void setPressure(String pressure) {
			this.pressure = pressure;
		}
		public String getHumidity() {
			return humidity;
		}
		public void setHumidity(String humidity) {
			this.humidity = humidity;
		}
		public String getSpeed() {
			return speed;
		}
		public void setSpeed(String speed) {
			this.speed = speed;
		}
		public String getDeg() {
			return deg;
		}
		public void setDeg(String deg) {
			this.deg = deg;
		}
		public String getClouds() {
			return clouds;
		}
		public void setClouds(String clouds) {
			this.clouds = clouds;
		}
		public TempData getTemp() {
			return temp;
		}
		public void setTemp(TempData temp) {
			this.temp = temp;
		}
		public ArrayList<Weather> getWeather() {
			return weather;
		}
		public void setWeather(ArrayList<Weather> weather) {
			this.weather = weather;
		}
		public String getMonthDay() {
			return FORMAT_MONTH_DAY.format(getDate());
		}
		public String getWeekdayJapanese() {
			return FORMAT_DAY_OF_WEEK_JP.format(getDate());
		}
		public String getWeekdayEnglish() {
			return FORMAT_DAY_OF_WEEK_EN.format(getDate());
		}
		/**
		 * Multiplies epoch seconds by 1000 for the millisecond Date constructor, so "86400"
		 * becomes 86,400,000 ms. Long.valueOf throws NumberFormatException when dt is null or not
		 * a whole number.
		 */
		public Date getDate(){
			long longDate = Long.valueOf(dt);
			return new Date(longDate * 1000);
		}
		
		private String rain;
		private String snow;

		public String getRain() {
			return rain;
		}
		public void setRain(String rain) {
			this.rain = rain;
		}
		public String getSnow() {
			return snow;
		}
		public void setSnow(String snow) {
			this.snow = snow;
		}
		/**
		 * Rain takes priority over snow when both are set. The amount is rounded up, so "0.2"
		 * becomes "1" and "3.0" stays "3", and with neither set the result is "0".
		 */
		public String getPrecip() {
			String ret = "0";
			if(rain != null) {
				int rainPrecip = (int)Math.ceil(Float.parseFloat(rain));
				ret = String.valueOf(rainPrecip);
			} else if (snow != null){
				int snowPrecip = (int)Math.ceil(Float.parseFloat(snow));
				ret = String.valueOf(snowPrecip);
			}
			return ret;
		}
	}
	
	/**
	 * Temperatures for the periods of one day, kept as the unparsed strings they were set with.
	 */
	public class TempData{
		
		private String day;
		private String min;
		private String max;
		private String night;
		private String eve;
		private String morn;
		
		public String getDay() {
			return day;
		}
		public void setDay(String day) {
			this.day = day;
		}
		public String getMin() {
			return min;
		}
		public void setMin(String min) {
			this.min = min;
		}
		public String getMax() {
			return max;
		}
		public void setMax(String max) {
			this.max = max;
		}
		public String getNight() {
			return night;
		}
		public void setNight(String night) {
			this.night = night;
		}
		public String getEve() {
			return eve;
		}
		public void setEve(String eve) {
			this.eve = eve;
		}
		public String getMorn() {
			return morn;
		}
		public void setMorn(String morn) {
			this.morn = morn;
		}
		
	}
	
	public class Weather {
		private String id;
		private String main;
		private String description;
		private String icon;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getMain() {
			return main;
		}

		public void setMain(String main) {
			this.main = main;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}
		
		/**
		 * Compares main case-insensitively against clouds, rain and snow; any other value, such as
		 * "Mist", falls back to the clear-weather tag. main must be set, since equalsIgnoreCase is
		 * called on it.
		 */
		public String tagpForWeather() {
			String tag = TAG_WEATHER_CLEAR;
			if (main.equalsIgnoreCase("clouds")) {
				tag = TAG_WEATHER_CLOUDS;
			} else if (main.equalsIgnoreCase("rain")) {
				tag = TAG_WEATHER_RAIN;
			} else if (main.equalsIgnoreCase("snow")) {
				tag = TAG_WEATHER_SNOW;
			}
			return tag;
		}
		
	}
}
