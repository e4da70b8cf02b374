/*
 * Holder for one URL from a JSON links array; toString prints the URL.
 */
package com.quanovo.staffsnap.model;

/**
 * リンクデータ (JSONの links の要素)
 */
public class LinkData {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "LinkData [url=" + url + "]";
	}
}
