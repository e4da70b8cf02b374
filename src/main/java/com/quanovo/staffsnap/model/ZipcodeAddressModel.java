/*
 * Response model for a postal-code lookup: message holds the service's text, and results lists the
 * matching addresses, each with a prefecture code and three address parts. toString prints status
 * from BaseCacheModel but leaves out the other cache fields.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

/**
 * 郵便番号検索 (zipcloud) の結果
 */
public class ZipcodeAddressModel extends BaseCacheModel {

	private String message;
	private ArrayList<Address> results;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<Address> getResults() {
		return results;
	}

	public void setResults(ArrayList<Address> results) {
		this.results = results;
	}

	@Override
	public String toString() {
		return "ZipcodeAddressModel [message=" + message + ", results=" + results
				+ ", status=" + status + "]";
	}

	/**
	 * One matching address; prefcode stays a string, and getPrefcodeNo derives the number from it.
	 */
	public static class Address {
		private String zipcode;
		private String prefcode;
		private String address1;
		private String address2;
		private String address3;

		public String getZipcode() {
			return zipcode;
		}

		public void setZipcode(String zipcode) {
			this.zipcode = zipcode;
		}

		public String getPrefcode() {
			return prefcode;
		}

		public void setPrefcode(String prefcode) {
			this.prefcode = prefcode;
		}

		/**
		 * 都道府県コード (数値)。ない場合、または数値でない場合は0
		 */
		public int getPrefcodeNo() {
			try {
				// Integer.parseInt throws NumberFormatException for null as well as for
				// non-numeric text. So "13" gives 13, "01" gives 1, and null, "" or "1a" give 0.
				return Integer.parseInt(prefcode);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public String getAddress1() {
			return address1;
		}

		public void setAddress1(String address1) {
			this.address1 = address1;
		}

		public String getAddress2() {
			return address2;
		}

		public void setAddress2(String address2) {
			this.address2 = address2;
		}

		public String getAddress3() {
			return address3;
		}

		public void setAddress3(String address3) {
			this.address3 = address3;
		}

		@Override
		public String toString() {
			return "Address [zipcode=" + zipcode + ", prefcode=" + prefcode + ", address1="
					+ address1 + ", address2=" + address2 + ", address3=" + address3 + "]";
		}
	}
}
