/*
 * Cached response model wrapping a single ContentData item. toString prints it through
 * toVerboseString, or prints null when data is missing, next to the inherited cache fields.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class SplashImageModel extends BaseCacheModel {

	// SplashImageModel	<data> item (images にスプラッシュ画像)
	private ContentData data;

	public ContentData getData() {
		return data;
	}

	public void setData(ContentData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "SplashImageModel [data=" + (data != null ? data.toVerboseString() : null)
				+ ", lifelimit=" + lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}
}
