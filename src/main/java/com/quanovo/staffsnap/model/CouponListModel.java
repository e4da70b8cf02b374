/*
 * Holds a cached list of coupon entries on top of BaseCacheModel's paging and status fields;
 * toString expands every entry through its verbose form.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class CouponListModel extends BaseCacheModel {
	private ArrayList<CouponModel.CouponData> data;

	public ArrayList<CouponModel.CouponData> getData() {
		return data;
	}

	public void setData(ArrayList<CouponModel.CouponData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "CouponModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

    /**
     * Wraps each entry's verbose string in braces with no separator; it iterates data directly, so
     * data must be non-null, which toString checks first.
     */
    public String dataToVerboseString () {
    	StringBuilder sb = new StringBuilder();
    	sb.append("{");
    	for(CouponModel.CouponData s : data) {
    		sb.append(s.toVerboseString());
    	}
    	sb.append("}");
    	return sb.toString();
    }
	
	
	
}
