/*
 * Holds a cacheable list of MessageData records and renders them for logging.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class MessageListModel extends BaseCacheModel {
	private ArrayList<MessageData> data;
	
	public ArrayList<MessageData> getData() {
		return data;
	}

	public void setData(ArrayList<MessageData> data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		return "MessageListModel [data=" + (data == null ? "null" : dataToVerboseString())
				+ ", lifelimit=" + lifelimit + ", size=" + size + ", offset="
				+ offset + ", status=" + status + ", statuscode=" + statuscode
				+ "]";
	}
	
	/**
	 * Joins each item's verbose string inside braces with no separator, so an empty list yields
	 * {}; data must be non-null, which toString checks before calling.
	 */
	public String dataToVerboseString() {
		StringBuilder sb = new StringBuilder();;
		sb.append("{");
		for (MessageData s : data) {
			sb.append(s.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}
}
