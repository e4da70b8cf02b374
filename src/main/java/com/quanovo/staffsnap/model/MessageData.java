/*
 * Holds one message as a content record, adding message routing and status fields to the inherited
 * content fields. The brand and shop list accessors override inherited ones, so callers using the
 * inherited methods get these lists.
 */
package com.quanovo.staffsnap.model;

import java.util.ArrayList;

public class MessageData extends ContentData{
	protected String message_class_id;
	protected String company_id;
	protected String brand_id;
	protected String shop_id;
	/**
	 * MessageAdapter shows only the first element of brands and of shops; either list may be null.
	 */
	protected ArrayList<BrandData> brands;
	protected ArrayList<ShopListModel.ShopData> shops;
	protected String status_id;
	protected String shortid;
	protected String to;
	protected String from;
	/**
	 * Boxed, so it can be null as well as true or false; MessageAdapter changes a row's read
	 * styling only when it is non-null.
	 */
	protected Boolean is_read;
	protected Boolean is_fetched;
	protected String mimetype;
	
	public String getMessage_class_id() {
		return message_class_id;
	}
	public void setMessage_class_id(String message_class_id) {
		this.message_class_id = message_class_id;
	}
	public String getCompany_id() {
		return company_id;
	}
	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}
	public String getBrand_id() {
		return brand_id;
	}
	public void setBrand_id(String brand_id) {
		this.brand_id = brand_id;
	}
	public String getShop_id() {
		return shop_id;
	}
	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}
	
	@Override
	public ArrayList<BrandData> getBrands() {
		return brands;
	}
	@Override
	public void setBrands(ArrayList<BrandData> brands) {
		this.brands = brands;
	}
	@Override
	public ArrayList<ShopListModel.ShopData> getShops() {
		return shops;
	}
	@Override
	public void setShops(ArrayList<ShopListModel.ShopData> shops) {
		this.shops = shops;
	}
	public String getStatus_id() {
		return status_id;
	}
	public void setStatus_id(String status_id) {
		this.status_id = status_id;
	}
	public String getShortid() {
		return shortid;
	}
	public void setShortid(String shortid) {
		this.shortid = shortid;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public Boolean getIs_read() {
		return is_read;
	}
	public void setIs_read(Boolean is_read) {
		this.is_read = is_read;
	}
	public Boolean getIs_fetched() {
		return is_fetched;
	}
	public void setIs_fetched(Boolean is_fetched) {
		this.is_fetched = is_fetched;
	}
	public String getMimetype() {
		return mimetype;
	}
	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}
	
	/**
	 * Dumps the inherited content fields plus brand_id, brands, shop_id and shops; message fields
	 * such as is_read, to and from are not included.
	 */
	@Override
	public String toVerboseString() {
		return "MessageData [id=" + id + ", type=" + type + ", content="
				+ content + ", title=" + title + ", brand_id=" + brand_id
				+ ", brands=" + brands
				+ ", images=" + images + ", links=" + links + ", shops="
				+ shops + ", shop_id=" + shop_id + ", public_at="
				+ public_at + ", created_at=" + created_at + ", like=" + like
				+ ", liked=" + liked + ", properties=" + properties + "]";
	}
	
}
