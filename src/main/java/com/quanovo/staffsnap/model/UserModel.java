/*
 * Cached response model for a user account that wraps one UserData. UserData holds profile,
 * address and contact fields, membership rank progress, and the shops and brands the user follows.
 * getExpiredAtInDate is the only derived value: it parses the expiry string through ISO8601Parser
 * each time it is called. toString on both levels prints only identifiers and rank figures,
 * leaving out names, address, phone and birthday.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.util.ISO8601Parser;

import java.util.ArrayList;
import java.util.Date;

public class UserModel extends BaseCacheModel {

	// UserModel.UserData	<data> item
	private UserData data;

	public UserData getData() {
		return data;
	}

	public void setData(UserData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// data is printed through UserData.toString, so the same limited set of fields applies
		// here.
		return "UserModel [data=" + data + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

	/**
	 * ユーザー情報。端末にもJSONで保存されるので、どのgetterもnullで落ちないこと
	 */
	public static class UserData {
		private String username;
		/**
		 * Numeric gender code; as a primitive it reads 0 when never set, so an absent value cannot
		 * be told apart from 0.
		 */
		private int gender;
		/**
		 * Held as a Date, unlike expired_at, which stays a string and is converted only by
		 * getExpiredAtInDate.
		 */
		private Date birthday;
		private String region;
		private String zipcode;
		private String address1;
		private String address2;
		private String tel;
		private String phonetic_last_name;
		private String phonetic_first_name;
		private String accountid;
		private String last_name;
		private String first_name;
		/**
		 * The rank numbers and rankup_point are primitives, so missing values read as 0, while the
		 * matching rank names stay null.
		 */
		private int current_rank;
		private String current_rank_name;
		private String expired_at;
		private int next_rank;
		private String next_rank_name;
		private int rankup_point;
		/**
		 * Followed shops and brands reuse the list models' types; either list is null until it is
		 * set.
		 */
		private ArrayList<ShopListModel.ShopData> shop_follow;
		private ArrayList<BrandData> brand_follow;

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public int getGender() {
			return gender;
		}

		public void setGender(int gender) {
			this.gender = gender;
		}

		public Date getBirthday() {
			return birthday;
		}

		public void setBirthday(Date birthday) {
			this.birthday = birthday;
		}

		public String getRegion() {
			return region;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public String getZipcode() {
			return zipcode;
		}

		public void setZipcode(String zipcode) {
			this.zipcode = zipcode;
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

		public String getTel() {
			return tel;
		}

		public void setTel(String tel) {
			this.tel = tel;
		}

		public String getPhonetic_last_name() {
			return phonetic_last_name;
		}

		public void setPhonetic_last_name(String phonetic_last_name) {
			this.phonetic_last_name = phonetic_last_name;
		}

		public String getPhonetic_first_name() {
			return phonetic_first_name;
		}

		public void setPhonetic_first_name(String phonetic_first_name) {
			this.phonetic_first_name = phonetic_first_name;
		}

		public String getAccountid() {
			return accountid;
		}

		public void setAccountid(String accountid) {
			this.accountid = accountid;
		}

		public String getLast_name() {
			return last_name;
		}

		public void setLast_name(String last_name) {
			this.last_name = last_name;
		}

		public String getFirst_name() {
			return first_name;
		}

		public void setFirst_name(String first_name) {
			this.first_name = first_name;
		}

		public int getCurrent_rank() {
			return current_rank;
		}

		public void setCurrent_rank(int current_rank) {
			this.current_rank = current_rank;
		}

		public String getCurrent_rank_name() {
			return current_rank_name;
		}

		public void setCurrent_rank_name(String current_rank_name) {
			this.current_rank_name = current_rank_name;
		}

		public String getExpired_at() {
			return expired_at;
		}

		public void setExpired_at(String expired_at) {
			this.expired_at = expired_at;
		}

		/**
		 * expired_atのdate。ない場合、または読めない場合はnull
		 */
		public Date getExpiredAtInDate() {
			// The empty-string check means null and "" both return null without calling
			// ISO8601Parser.parse. Any other text goes to the parser on every call, with no
			// caching.
			return expired_at != null && !"".equals(expired_at) ? ISO8601Parser.parse(expired_at) : null;
		}

		public int getNext_rank() {
			return next_rank;
		}

		public void setNext_rank(int next_rank) {
			this.next_rank = next_rank;
		}

		public String getNext_rank_name() {
			return next_rank_name;
		}

		public void setNext_rank_name(String next_rank_name) {
			this.next_rank_name = next_rank_name;
		}

		public int getRankup_point() {
			return rankup_point;
		}

		public void setRankup_point(int rankup_point) {
			this.rankup_point = rankup_point;
		}

		public ArrayList<ShopListModel.ShopData> getShop_follow() {
			// Returns the stored list itself, so changes a caller makes to it show up in this
			// UserData.
			return shop_follow;
		}

		public void setShop_follow(ArrayList<ShopListModel.ShopData> shop_follow) {
			this.shop_follow = shop_follow;
		}

		public ArrayList<BrandData> getBrand_follow() {
			return brand_follow;
		}

		public void setBrand_follow(ArrayList<BrandData> brand_follow) {
			this.brand_follow = brand_follow;
		}

		@Override
		public String toString() {
			// Lists only username, accountid, rank numbers and expired_at. Logs built from it
			// therefore carry no names, address, phone, birthday or follow lists.
			return "UserData [username=" + username + ", accountid=" + accountid
					+ ", current_rank=" + current_rank + ", next_rank=" + next_rank
					+ ", rankup_point=" + rankup_point + ", expired_at=" + expired_at + "]";
		}
	}
}
