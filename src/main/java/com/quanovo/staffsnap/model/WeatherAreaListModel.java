/*
 * Models geocoding search results as areas with an address, coordinates and type tags, and filters
 * them down to locality or political entries. Each WeatherArea returns its own lat and lng when
 * they are set, and otherwise those of its nested geometry location, so parsed results and areas
 * rebuilt from JSON read the same way. toJSON and setDataFromJSON convert an area to and from a
 * flat object with matching keys. The area classes are inner classes, so each instance belongs to
 * an enclosing list model.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAreaListModel extends BaseCacheModel {
	
	/**
	 * Type tags compared case-insensitively in getAreaResults; an area is kept if it has either
	 * one.
	 */
	private static final String ACCEPTED_TYPE_LOCALITY = "locality";
	private static final String ACCEPTED_TYPE_POLITICAL = "political";
	
	private ArrayList<WeatherArea> results;


	public class AreaLocation {
		private String lat;
		private String lng;
		
		public String getLat() {
			return lat;
		}
		public void setLat(String lat) {
			this.lat = lat;
		}
		public String getLng() {
			return lng;
		}
		public void setLng(String lng) {
			this.lng = lng;
		}
	}
	
	public class AreaGeometry {
		private AreaLocation location;
		
		public AreaLocation getLocation() {
			return location;
		}
		public void setLocation(AreaLocation location) {
			this.location = location;
		}
	}
	
	public class WeatherArea {
		private String formattedAddress;
		private AreaGeometry geometry;
		private String lat;
		private String lng;
		private boolean isFromHistory;
		
		private ArrayList<String> types;

		/**
		 * @return the types
		 */
		public ArrayList<String> getTypes() {
			return types;
		}
		/**
		 * @param types the types to set
		 */
		public void setTypes(ArrayList<String> types) {
			this.types = types;
		}
		public String getFormattedAddress() {
			return formattedAddress;
		}
		public void setFormattedAddress(String formattedAddress) {
			this.formattedAddress = formattedAddress;
		}
		public String getAddress() {
			// Removes every occurrence of the fixed literal from the address; formattedAddress
			// must be non-null.
			return formattedAddress.replace("日本, ", "");
		}
		public AreaGeometry getGeometry() {
			return geometry;
		}
		public void setGeometry(AreaGeometry geometry) {
			this.geometry = geometry;
		}
		public void setLat(String lat) {
			this.lat = lat;
		}
		public String getLat() {
			// An explicit lat wins; when it is null, geometry and its location must both be
			// non-null or this throws.
			return lat != null ? lat : getGeometry().getLocation().getLat();
		}
		public void setLng(String lng) {
			this.lng = lng;
		}
		public String getLng() {
			return lng != null ? lng : getGeometry().getLocation().getLng();
		}
		public JSONObject toJSON() {
			JSONObject obj = new JSONObject();
			// On a JSONException the stack trace is printed and the object is returned holding
			// only the keys added before the failure.
			try {
				obj.put("formattedAddress", formattedAddress);
				obj.put("lat", getLat());
				obj.put("lng", getLng());
				obj.put("isFromHistory", isFromHistory);
				
				JSONArray typesArray = new JSONArray();
				// types must be non-null here, otherwise the loop throws a NullPointerException
				// that the JSONException handler does not catch.
				for (String type : types) {
					typesArray.put(type);
				}
				obj.put("types", typesArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
		public void setDataFromJSON(JSONObject obj) {
			try {
				// Reads keys in the same layout toJSON writes; a missing key stops parsing, and
				// fields already set stay set.
				setFormattedAddress(obj.getString("formattedAddress"));
				setLat(obj.getString("lat"));
				setLng(obj.getString("lng"));
				setIsFromHistory(obj.getBoolean("isFromHistory"));
				
				JSONArray typesJSON = obj.getJSONArray("types");
				ArrayList<String> typesArray = new ArrayList<String>();
				for (int i = 0; i < typesJSON.length(); i++) {
					typesArray.add(typesJSON.getString(i));
				}
				setTypes(typesArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		public boolean getIsFromHistory() {
			return isFromHistory;
		}
		public void setIsFromHistory(boolean isFromHistory) {
			this.isFromHistory = isFromHistory;
		}
	}

	public ArrayList<WeatherArea> getResults() {
		return results;
	}

	public void setResults(ArrayList<WeatherArea> results) {
		this.results = results;
	}

	public ArrayList<WeatherArea> getAreaResults() {
		
		ArrayList<WeatherArea> areas = new ArrayList<WeatherArea>();

		// results and each area's types must be non-null; for types ["Locality", "country"] the
		// area is kept, and for ["country"] alone it is dropped.
		for (WeatherArea weatherArea : results) {
			boolean isAcceptedType = false;
			
			for (String type : weatherArea.types) {
				if (type.equalsIgnoreCase(ACCEPTED_TYPE_LOCALITY) || type.equalsIgnoreCase(ACCEPTED_TYPE_POLITICAL)) {
					isAcceptedType = true;
				}
			}
			if (isAcceptedType) {
				areas.add(weatherArea);
			}
		}
		
		return areas;
	}
}
