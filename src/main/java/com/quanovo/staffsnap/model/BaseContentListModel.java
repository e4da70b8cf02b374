/*
 * Holds a cached list of ContentData records plus the paging and status fields inherited from
 * BaseCacheModel, and renders them for logging.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class BaseContentListModel extends BaseCacheModel {

	private ArrayList<ContentData> data;

	public ArrayList<ContentData> getData() {
		return data;
	}

	public void setData(ArrayList<ContentData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "NewsListModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit="
				+ lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}

	/**
	 * Concatenates each item's verbose form between braces with no separator; data must be
	 * non-null, which toString checks before calling.
	 */
	public String dataToVerboseString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for(ContentData content:data){
			sb.append(content.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}

}
