/*
 * Wraps an Apache HttpResponse, reading its headers into a map and its body into a JSON string
 * once, in the constructor. Later calls only read those stored values, and getLifelimit and
 * getLifeLimitInLong derive a cache expiry from the Cache-Control header.
 */
package com.quanovo.libv2.model;

import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.RSSUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class HttpResponseModel {

	private static final String TAG = "HttpResponseModel";

	private HttpEntity entity;
	private String jsonString;

	HttpResponse resoinse;
	private Header[] headers;
	/**
	 * Header name to value; when a name repeats, the last header wins, and lookups match the exact
	 * case of the name.
	 */
	private Map<String, String> headerValues;

	public HttpResponseModel(HttpResponse res) throws ClientProtocolException {
		try {
			this.resoinse = res;

			headers = res.getAllHeaders();

			headerValues = new HashMap<String, String>();
			if(headers != null) {
				for(Header h : headers) {
					headerValues.put(h.getName(), h.getValue());
				}
			}

			entity = res.getEntity();
			jsonString = null;
			// Bodies whose Content-Type contains xml, html or plain go through RSSUtil.RSStoJson;
			// when that gives null, or for any other type, the body is read as a plain string.
			String ct = headerValues.get("Content-Type");
			if(ct != null && (ct.indexOf("xml") >= 0 || ct.indexOf("html") >= 0 || ct.indexOf("plain") >= 0)) {
				jsonString =  RSSUtil.RSStoJson(entity);
			}

			if(jsonString == null) {
				jsonString = EntityUtils.toString(entity);
			}

			// A top-level array is wrapped in an object, so a body of [1,2] becomes
			// {"data":[1,2]}.
			if(jsonString != null && jsonString.startsWith("[")){
				jsonString = String.format("{\"data\":%s}", jsonString);
			}

		}
		catch(RuntimeException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new ClientProtocolException(ex);
		}
	}
	public String getJsonString() {
		return jsonString;
	}
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	public Header[] getHeaders() {
		return headers;
	}
	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}
	public Map<String, String> getHeaderValues() {
		return headerValues;
	}
	public void setHeaderValues(Map<String, String> headerValues) {
		this.headerValues = headerValues;
	}

	public String getHeaderValue(String name) {
		return headerValues.get(name);
	}

	/**
	 * Returns the max-age value from Cache-Control as text: "no-cache, max-age=300" is split on
	 * commas, each part trimmed and split on "=", giving "300". Null when the header or a max-age
	 * part is missing.
	 */
	public String getLifelimit() {
		String lifelimit = null;
		String cc = headerValues.get("Cache-Control");
		if(cc != null) {
			String parms[] = cc.split(",");
			for(String parm : parms) {
				parm = parm.trim();
				String words[] = parm.split("=");
				if(words != null && words.length == 2 && "max-age".equals(words[0])) {
					lifelimit = words[1];
					break;
				}
			}
		}

		return lifelimit;
	}

	/**
	 * Unlike BaseCacheModel, a missing max-age returns 0 instead of the current time; otherwise
	 * the result is max-age seconds times 1000 plus now.
	 */
	public long getLifeLimitInLong(){
		if(this.getLifelimit() == null) {
			Log.w(TAG, "WARNING! WARNING! WARNING!  lifelimit is null or empty.  WARNING! WARNING! WARNING!");
			return 0;
		}
		return Long.valueOf(this.getLifelimit()) * 1000L + System.currentTimeMillis();
	}

}
