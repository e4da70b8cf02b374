/*
 * Holds a cached list of regions on top of BaseCacheModel's lifelimit, size, offset and status
 * fields. Its RegionData rows can also mark section headers. toString prints the base fields plus
 * each row's verbose form.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;
import java.util.Iterator;

public class RegionListModel extends BaseCacheModel{

	// RegionListModelRegionData	<data> item
	private ArrayList<RegionData> data;

	public ArrayList<RegionData> getData() {
		return data;
	}

	public void setData(ArrayList<RegionData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "RegionListModel [data=" + (data == null ? "null" : dataToVerboseString())+ ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}
	/**
	 * Concatenates rows with no separator, so two rows give {RegionData [id=1, name=A]RegionData
	 * [id=2, name=B]}. data must not be null, which toString checks before calling this.
	 */
	public String dataToVerboseString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		RegionData r;
		for(Iterator<RegionListModel.RegionData> i = data.iterator(); i.hasNext();) {
			r = i.next();
			sb.append(r.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}

	public class RegionData {
			private String id;
			private boolean isSection;
			private String name;

			
			public RegionData() {
				super();
			}
			public String getId() {
				return id;
			}
			public void setId(String id) {
				this.id = id;
			}
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
	        public String toVerboseString(){
	        	return "RegionData [id=" + id+ ", name=" + name
	        			+ "]";
	        }
	        /**
	         * Returns only the name, so anything that renders rows through toString shows the bare
	         * region name.
	         */
	        public String toString(){
	        	return name;
	        }
			public boolean isSection() {
				return isSection;
			}
			public void setSection(boolean isSection) {
				this.isSection = isSection;
			}
	}
}
