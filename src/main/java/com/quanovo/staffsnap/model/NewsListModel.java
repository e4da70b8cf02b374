/*
 * Cacheable content list whose toString prints the data only when getData returns non-null.
 */
package com.quanovo.staffsnap.model;

public class NewsListModel extends BaseContentListModel {

	@Override
	public String toString() {
		return "NewsListModel [data=" + (getData() == null ? "null" : dataToVerboseString())
				+ ", lifelimit=" + lifelimit + ", size=" + size + ", offset="
				+ offset + ", status=" + status + ", statuscode=" + statuscode
				+ "]";
	}
}
