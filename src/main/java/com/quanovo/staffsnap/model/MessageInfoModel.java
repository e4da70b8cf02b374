/*
 * Wraps a single message summary carrying an unread count as a cacheable model; toString includes
 * the data's verbose form only when data is set.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class MessageInfoModel extends BaseCacheModel {
	private MessageInfoData data;
	
	public MessageInfoData getData() {
		return data;
	}

	public void setData(MessageInfoData data) {
		this.data = data;
	}
	
	@Override
	public String toString() {
		return "ShopListModel [data=" + (data == null ? "null" : dataToVerboseString())
				+ ", lifelimit=" + lifelimit + ", size=" + size + ", offset="
				+ offset + ", status=" + status + ", statuscode=" + statuscode
				+ "]";
	}
	
	/**
	 * Calls toVerboseString on data directly, so data must be non-null; toString checks this
	 * before calling.
	 */
	public String dataToVerboseString() {
		StringBuilder sb = new StringBuilder();;
		sb.append("{");
		sb.append(data.toVerboseString());
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Content record that adds an unread message count, which reads 0 until set.
	 */
	public static class MessageInfoData extends ContentData{
		protected int unreadCount;

		public int getUnreadCount() {
			return unreadCount;
		}

		public void setUnreadCount(int unreadCount) {
			this.unreadCount = unreadCount;
		}
	}
}
