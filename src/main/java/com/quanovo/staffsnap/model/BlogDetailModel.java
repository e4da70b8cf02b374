/*
 * Cached response holding one ContentData record with BaseCacheModel's paging and status fields;
 * toString calls data.toVerboseString, so data must be set first.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class BlogDetailModel extends BaseCacheModel {

   private ContentData data;


	public ContentData getData() {
		return data;
	}

	public void setData(ContentData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "BlogDetailModel [data=" + data.toVerboseString() + ", lifelimit="
				+ lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}

}
