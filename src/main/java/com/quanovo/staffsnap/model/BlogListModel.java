/*
 * Blog list response that reuses BaseContentListModel's content list and only relabels the logged
 * string.
 */
package com.quanovo.staffsnap.model;

public class BlogListModel extends BaseContentListModel {


	@Override
	public String toString() {
		return "BlogListModel [data=" + (getData() == null ? "null" : dataToVerboseString()) + ", lifelimit="
				+ lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}

}
