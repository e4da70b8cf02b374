/*
 * Carries a header and a footer string as the data of a cached response; both toString methods
 * only print the fields, and the outer one also includes BaseCacheModel's total.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

public class HTMLWrapperModel extends BaseCacheModel {
	private HTMLWrapperData data;

	public HTMLWrapperData getData() {
		return data;
	}

	public void setData(HTMLWrapperData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "HTMLWrapperModel [data=" + data + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", total=" + total
				+ ", status=" + status + ", statuscode=" + statuscode + "]";
	}
	
	/**
	 * Either string may be null; nothing here checks or defaults them.
	 */
	public class HTMLWrapperData {
		private String header;
		private String footer;
		public String getHeader() {
			return header;
		}
		public void setHeader(String header) {
			this.header = header;
		}
		public String getFooter() {
			return footer;
		}
		public void setFooter(String footer) {
			this.footer = footer;
		}
		@Override
		public String toString() {
			return "HTMLWrapperData [header=" + header + ", footer=" + footer
					+ "]";
		}
		
		
	}
}
