/*
 * Holds a single snap as returned by a detail request, along with the cache and status fields
 * inherited from BaseCacheModel.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class SnapDetailModel extends BaseCacheModel{

	private SnapListModel.SnapData data;


	/**
	 * Requires data to be set, since toVerboseString is called on it without a null check.
	 */
	@Override
	public String toString() {
		return "SnapListModel [data=" + data.toVerboseString() + ", lifelimit=" + lifelimit + ", size="
				+ size + ", offset=" + offset + ", status=" + status + ", statuscode=" + statuscode + "]";
	}
	
	public SnapListModel.SnapData getData() {
		return data;
	}

	public void setData(SnapListModel.SnapData data) {
		this.data = data;
	}

}
