/*
 * Cached response model that wraps a single MessageData item next to the cache fields inherited
 * from BaseCacheModel.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class MessageDetailModel extends BaseCacheModel {

	// MessageDetailModel	<data> item
	private MessageData data;

	public MessageData getData() {
		return data;
	}

	public void setData(MessageData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// Prints data through MessageData.toVerboseString, or null when data is absent, so logging
		// a model without data does not throw.
		return "MessageDetailModel [data=" + (data != null ? data.toVerboseString() : null)
				+ ", lifelimit=" + lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}
}
