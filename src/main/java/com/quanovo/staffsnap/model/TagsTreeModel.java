/*
 * Wraps a single root tag, with its nested children, in the same cache-model envelope.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class TagsTreeModel extends BaseCacheModel {

	private TagsListModel.TagsData data;

	/**
	 * @return the data
	 */
	public TagsListModel.TagsData getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(TagsListModel.TagsData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// data must be set before this is called, since its verbose string is taken without a null
		// check.
		return "TagsTreeModel [data=" + data.toVerboseString() + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status=" + status
				+ ", statuscode=" + statuscode + "]";
	}

}
