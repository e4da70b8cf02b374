/*
 * Cacheable model holding a single ContentData record.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class NewsDetailModel extends BaseCacheModel {
	private ContentData data;
	
	public ContentData getData() {
		return data;
	}

	public void setData(ContentData data) {
		this.data = data;
	}

	/**
	 * Calls toVerboseString on data without a null check, so data must be set before toString is
	 * called.
	 */
	@Override
	public String toString() {
		return "NewsDetailModel [data=" + data.toVerboseString() + ", lifelimit="
				+ lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}
	
	
}
