/*
 * Wraps one ShopData as a cached detail response, reusing BaseCacheModel's lifelimit, size, offset
 * and status fields. toString needs data to be set.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class ShopDetailModel extends BaseCacheModel{

	// ShopDetailModel		<data> item
	private ShopListModel.ShopData data;

	public ShopListModel.ShopData getData() {
		return data;
	}

	public void setData(ShopListModel.ShopData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ShopListModel [data=" + data.toVerboseString()+ ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}
}
