/*
 * Splits a URL into a base address and an ordered set of query parameters and rebuilds a GET URL
 * from them. keys records the order in which names first arrived and params their current values;
 * getGetUrl walks keys in that order and reads each value from params. setGetUrl always clears the
 * existing parameters first, and setUrl does so when the URL parses.
 */
package com.quanovo.staffsnap.util;

import com.quanovo.libv2.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RequestUrlUtil {
	private static String TAG = "RequestUrlUtil";
	private String url;
	/**
	 * Holds each name once, in first-insertion order; a repeated putParam keeps the original
	 * position and only replaces the value.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	private HashMap<String, Object> params = new HashMap<String, Object>();
	
	public RequestUrlUtil(){}
	
	public RequestUrlUtil(String url){
		this();
		setUrl(url);
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		try {
			URL Url = new URL(url);
			setParams(Url.getQuery());
			// Query and fragment are dropped; getPort returns -1 when no port is given, so only an
			// explicit port such as 8080 adds ':8080' after the host.
			this.url = Url.getProtocol() + "://" + Url.getHost() + (Url.getPort() != -1 ? ":" + Url.getPort() : "") + Url.getPath();
		} catch (MalformedURLException e) {
			// An unparsable string is stored as is and the current parameters are left untouched.
			this.url = url;
		}
	}
	public void putParam(String key, Object param){
		if(key != null && param != null){
			if(!keys.contains(key)){
				keys.add(key);
			}
			params.put(key, param);
		}
	}
	
	public void clearParam(String key){
		params.remove(key);
	}
	
	/**
	 * Names that getClearUrl leaves out of the rebuilt URL; matching is exact.
	 */
	private static String[] ignoreParams = {"start", "limit", "latitude", "longitude", "radious"};
	
	public HashMap<String, Object> getParams() {
		return params;
	}
	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}
	public void setParams(String params){
		clreaAllParams();
		putParam(params);
	}
	public String getGetUrl(){
		return getGetUrl(false);
	}
	public String getClearUrl(){
		return getGetUrl(true);
	}
	
	/**
	 * The first emitted pair gets '?', later ones '&'; a skipped name does not use up the '?';
	 * values go in through string concatenation without encoding.
	 */
	private String getGetUrl(boolean ignore){
		StringBuffer getUrl = new StringBuffer();
		getUrl.append(url);
		boolean first = true;
		for(String key : keys){
			if(ignore && Arrays.asList(ignoreParams).contains(key)){
				continue;
			}
			try{
				getUrl.append(first ? "?" : "&");
				getUrl.append(key + "=" + params.get(key));
				first = false;
			}catch(Exception e){}
		}
		Log.d(TAG, getUrl.toString());
		return getUrl.toString();
	}
	
	public void putParam(String param){
		if(param != null){
			String[] params = param.split("&");
			if(params != null && params.length > 0){
				for(String s : params){
					String[] words = s.split("=");
					// Only pieces with exactly one '=' are kept: 'a=1' stays, while 'flag', 'a='
					// and 'a=1=2' are skipped.
					if(words != null && words.length == 2){
						if(!keys.contains(words[0])){
							keys.add(words[0]);
						}
						this.params.put(words[0], words[1]);
					}
					
				}
			}			
		}
		
	}
	
	public void setGetUrl(String getUrl){
		url = null;
		clreaAllParams();
		if(getUrl != null){
			int index = getUrl.indexOf("?");
			if(index < 0){
				// クエリなし
				setUrl(getUrl);
			}else if(index < getUrl.length()){
				setUrl(getUrl.substring(0, index));
				if(index > 0){
					putParam(getUrl.substring(index + 1));
				}
			}
		}
	}
	
	public void clreaAllParams(){
		keys.clear();
		params.clear();
	}

	public Object getParam(String key){
		return params.get(key);
	}
	
	public void removeParam(String key){
		keys.remove(key);
		params.remove(key);
	}
	
}
