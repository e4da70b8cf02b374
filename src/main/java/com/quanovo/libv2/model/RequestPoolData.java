/*
 * Record of one queued HTTP request: target URL, method name, parameter map, and tag and id
 * strings. It uses only getters and setters so it can round-trip through JSON storage.
 */
package com.quanovo.libv2.model;

import java.util.HashMap;

/**
 * RequestPoolManager が送信待ちとして保存するリクエスト（JSON で保存・復元される）
 * <p />
 * requestMode は "GET" / "POST" / "PUT" / "POSTLTSV"。follow はフォロー要求でなければ null。
 */
public class RequestPoolData {

	private String url;
	private String requestMode;
	/**
	 * The map is stored and returned by reference, so a caller that edits the returned map also
	 * changes this record.
	 */
	private HashMap<String, String> params;
	private String tag;
	private String id;
	/**
	 * A boxed Boolean so that null can mark a request that is not a follow request, which a
	 * primitive boolean could not express.
	 */
	private Boolean follow;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestMode() {
		return requestMode;
	}

	public void setRequestMode(String requestMode) {
		this.requestMode = requestMode;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getFollow() {
		return follow;
	}

	public void setFollow(Boolean follow) {
		this.follow = follow;
	}
}
