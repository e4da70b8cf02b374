/*
 * Product content record that adds a name, a list of powertype entries, a stock quantity and a
 * stock timestamp. The timestamp is kept as an ISO 8601 string and can also be read as a Date.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.util.ISO8601Parser;

import java.util.ArrayList;
import java.util.Date;

/**
 * 商品データ
 *
 */
public class ProductData extends ContentData {

	/** NAME */
	private String name;
	/** Powertypes */
	private ArrayList<PowertypeData> powertypes;
	/** StockQuantity */
	private int stock_quantity;
	/** stock_timestamp */
	private String stock_timestamp;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<PowertypeData> getPowertypes() {
		return powertypes;
	}

	public void setPowertypes(ArrayList<PowertypeData> powertypes) {
		this.powertypes = powertypes;
	}

	/**
	 * An int, so it reads 0 both for zero stock and when it was never set.
	 */
	public int getStock_quantity() {
		return stock_quantity;
	}

	public void setStock_quantity(int stock_quantity) {
		this.stock_quantity = stock_quantity;
	}

	public String getStock_timestamp() {
		return stock_timestamp;
	}

	public void setStock_timestamp(String stock_timestamp) {
		this.stock_timestamp = stock_timestamp;
	}

	/**
	 * Returns null for a null or empty timestamp without calling the parser; any other string goes
	 * to ISO8601Parser.parse, and its result is returned unchanged.
	 */
	public Date getStock_timestampInDate() {
		return stock_timestamp != null && !"".equals(stock_timestamp) ? ISO8601Parser.parse(stock_timestamp) : null;
	}

	/**
	 * Extends the inherited dump with the name, powertypes, stock quantity and stock timestamp.
	 */
	@Override
	public String toVerboseString() {
		return "ProductData [id=" + id + ", type="
				+ type + ", content=" + content + ", title=" + title
				+ ", brands=" + brands
				+ ", images=" + images + ", links=" + links + ", shops="
				+ shops + ", public_at=" + public_at + ", created_at="
				+ created_at + ", like=" + like + ", liked=" + liked
				+ ", properties=" + properties
				+ ", name=" + name + ", powertypes=" + powertypes + ", stock_quantity=" + stock_quantity + ", stock_timestamp=" + stock_timestamp + "]";
	}
	

}
