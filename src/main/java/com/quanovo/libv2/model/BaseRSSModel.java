/*
 * Adds RSS feed content to the base response fields: a version, a channel element and a list of
 * item elements.
 */
package com.quanovo.libv2.model;

import java.util.ArrayList;

public class BaseRSSModel extends BaseCacheModel {
	private String version;
	private RSSElementModel channel;
	private ArrayList<RSSElementModel> items;


	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public RSSElementModel getChannel() {
		return channel;
	}
	public void setChannel(RSSElementModel channel) {
		this.channel = channel;
	}
	public ArrayList<RSSElementModel> getItems() {
		return items;
	}
	public void setItems(ArrayList<RSSElementModel> items) {
		this.items = items;
	}
	/**
	 * getData and setData are aliases for the items list, so both pairs of accessors read and
	 * write the same field.
	 */
	public ArrayList<RSSElementModel> getData() {
		return items;
	}
	public void setData(ArrayList<RSSElementModel> data) {
		this.items = data;
	}

}
