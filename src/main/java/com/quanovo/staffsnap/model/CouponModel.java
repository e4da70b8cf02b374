/*
 * Models a single coupon response: CouponModel wraps one CouponData, whose text and image sit in a
 * before and an after CouponState. Dates arrive as ISO 8601 strings. The start, limit and created
 * dates are parsed on first use and kept in Date fields, which the date and week string getters
 * then format. The updated and public dates are parsed on every call. toString on CouponModel
 * reads data, and toString on CouponData reads before, so each needs that field set.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.IDGettable;
import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.util.CalendarUtil;
import com.quanovo.libv2.util.ISO8601Parser;
import com.quanovo.staffsnap.util.CalendarUtilForAdam;

import java.util.ArrayList;
import java.util.Date;

public class CouponModel extends BaseCacheModel {
	private CouponData data;

	public CouponData getData() {
		return data;
	}


	public void setData(CouponData data) {
		this.data = data;
	}


	@Override
	public String toString() {
		return "CouponModel [data=" + data.toVerboseString() + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}
	
	
	
	/**
	 * Display content of a coupon; CouponAdapter reads title and imageurl from the before state.
	 */
	public class CouponState {
		private String imageurl;
		private String title;
		private String message;
		private String comment; 
		public String getImageurl() {
			return imageurl;
		}
		public void setImageurl(String imageurl) {
			this.imageurl = imageurl;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getComment() {
			return comment;
		}
		public void setComment(String comment) {
			this.comment = comment;
		}
		@Override
		public String toString() {
			return "CouponState [imageurl=" + imageurl + ", title=" + title
					+ ", message=" + message + ", comment=" + comment + "]";
		}
		
		
	}
	
	public class CouponData implements IDGettable, NewIconShowable {
		private String id;
		private String coupontype;
		private boolean shown;
		private String couponstart;
		private String couponlimit;
		private String created_at;
		private String updated_at;
		private String public_at;
		private CouponState before;
		private CouponState after;
		private ArrayList<BrandData> brands;
		private ArrayList<ShopListModel.ShopData> shops;
		private ArrayList<Belonging_to> belonging_to;
		
		/**
		 * Parse caches filled lazily by the getters below; a null from the parser leaves the cache
		 * empty, so the next call parses again.
		 */
		private Date createdAtInDate = null;
		private Date couponstartInDate = null;
		private Date couponlimitInDate = null;
		
		/**
		 * True only when coupontype is exactly manytimes; a null or other type counts as single
		 * use, which drives the followed-message case in CouponAdapter.
		 */
		public boolean canUseManyTimes() {
			return "manytimes".equals(coupontype);
		}

		
		/**
		 * Shares the couponstartInDate cache with getCouponstartInDate and getStartWeekStirng, so
		 * whichever runs first does the parse.
		 */
		public String getStartDateString() {
			if(couponstartInDate == null) couponstartInDate = ISO8601Parser.parse(couponstart);
			return CalendarUtilForAdam.getDateStringSDF(couponstartInDate);
		}

		public String getStartWeekStirng() {
			if(couponstartInDate == null) couponstartInDate = ISO8601Parser.parse(couponstart);
			return CalendarUtil.getWeekStirng(couponstartInDate);
		}

		/**
		 * Limit counterpart of getStartDateString, sharing the couponlimitInDate cache.
		 */
		public String getLimitDateString() {
			if(couponlimitInDate == null) couponlimitInDate = ISO8601Parser.parse(couponlimit);
			return CalendarUtilForAdam.getDateStringSDF(couponlimitInDate);
		}
		
		public String getLimitWeekStirng() {
			if(couponlimitInDate == null) couponlimitInDate = ISO8601Parser.parse(couponlimit);
			return CalendarUtil.getWeekStirng(couponlimitInDate);
		}

		
		public Date getCouponstartInDate() {
			if(couponstartInDate == null) couponstartInDate = ISO8601Parser.parse(couponstart);
			return couponstartInDate;
		}
		
		public Date getCouponlimitInDate() {
			if(couponlimitInDate == null) couponlimitInDate = ISO8601Parser.parse(couponlimit);
			return couponlimitInDate;
		}
		
		public Date getCreatedAtInDate () {
			if(createdAtInDate == null) createdAtInDate = ISO8601Parser.parse(created_at);
			return createdAtInDate;
		}
		
		/**
		 * Not cached: parses on each call, and returns null for a null or empty string without
		 * calling the parser.
		 */
		public Date getUpdatedAtInDate () {
			return (updated_at == null || "".equals(updated_at)) ? null : ISO8601Parser.parse(updated_at);
		}
		
		public Date getPublicAtInDate () {
			return (public_at == null || "".equals(public_at)) ? null : ISO8601Parser.parse(public_at);
		}
		
		@Override
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getCoupontype() {
			return coupontype;
		}
		public void setCoupontype(String coupontype) {
			this.coupontype = coupontype;
		}
		public boolean isShown() {
			return shown;
		}
		public void setShown(boolean shown) {
			this.shown = shown;
		}
		public String getCouponlimit() {
			return couponlimit;
		}
		public void setCouponlimit(String couponlimit) {
			this.couponlimit = couponlimit;
		}
		public String getCouponstart() {
			return couponstart;
		}
		public void setCouponstart(String couponstart) {
			this.couponstart = couponstart;
		}
		public CouponState getBefore() {
			return before;
		}
		public void setBefore(CouponState before) {
			this.before = before;
		}
		public CouponState getAfter() {
			return after;
		}
		public void setAfter(CouponState after) {
			this.after = after;
		}
		@Override
		public String getCreated_at() {
			return created_at;
		}
		public void setCreated_at(String created_at) {
			this.created_at = created_at;
		}
		public String getUpdated_at() {
			return updated_at;
		}
		public void setUpdated_at(String updated_at) {
			this.updated_at = updated_at;
		}
		public String getPublic_at() {
			return public_at;
		}
		public void setPublic_at(String public_at) {
			this.public_at = public_at;
		}
		
		
		@Override
		public String toString() {
			// Returns the before title, so before must be non-null.
			return before.getTitle();
		}
		
		@Override
		public String toVerboseString () {
			return "CouponData [id=" + id + ", coupontype=" + coupontype
					+ ", shown=" + shown + ", couponlimit=" + couponlimit
					+ ", couponlimitDate=" + couponlimitInDate + ", before=" + before + ", after="
					+ after + "]";
		}
		
		@Override
		public Date getPublicAtOrCreatedAtInDate() {
			return getPublicAtInDate();
		}


		/**
		 * The brand, shop and belonging lists have no defaults and stay null until set.
		 */
		public ArrayList<BrandData> getBrands() {
			return brands;
		}


		public ArrayList<ShopListModel.ShopData> getShops() {
			return shops;
		}


		public void setShops(ArrayList<ShopListModel.ShopData> shops) {
			this.shops = shops;
		}
		
		public void setBrands(ArrayList<BrandData> brands) {
			this.brands = brands;
		}


		public ArrayList<Belonging_to> getBelonging_to() {
			return belonging_to;
		}


		public void setBelonging_to(ArrayList<Belonging_to> belonging_to) {
			this.belonging_to = belonging_to;
		}
		
		
		
	
	}
}
