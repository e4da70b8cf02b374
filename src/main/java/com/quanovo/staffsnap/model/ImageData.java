/*
 * Holder for one image URL, used in lists such as BrandData.images; toString prints the URL.
 */
package com.quanovo.staffsnap.model;

/**
 * 画像データ
 */
public class ImageData {

	private String url;

	public ImageData() {
		super();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "ImageData [url=" + url + "]";
	}
}
