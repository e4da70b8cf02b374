/*
 * Cached list of BrandData with BaseCacheModel's paging and status fields, logged through the
 * verbose form of each brand.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class BrandListModel extends BaseCacheModel {


	private ArrayList<BrandData> data;

	public ArrayList<BrandData> getData() {
		return data;
	}

	public void setData(ArrayList<BrandData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "BrandListModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit="
				+ lifelimit + ", size=" + size + ", offset=" + offset
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}
	
	/**
	 * Joins each brand's verbose string inside braces without separators; data must be non-null,
	 * as toString checks first.
	 */
	public String dataToVerboseString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for(BrandData brand: data){
			sb.append(brand.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}
}
