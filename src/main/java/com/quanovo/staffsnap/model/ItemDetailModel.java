/*
 * Wraps a single ItemData from a cached response; toString calls data.toVerboseString(), so it
 * needs data to be set first.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class ItemDetailModel extends BaseCacheModel {

	private ItemListModel.ItemData data;

	@Override
	public String toString() {
		return "ItemListModel [data=" + data.toVerboseString() + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

	public ItemListModel.ItemData getData() {
		return data;
	}

	public void setData(ItemListModel.ItemData data) {
		this.data = data;
	}
	
	
	
}
