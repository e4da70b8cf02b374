/*
 * Stock row for one variation, with the colour and size read out of the dotted name on each call.
 */
package com.quanovo.staffsnap.model;

/**
 * 商品のバリエーション (在庫一覧の1行)。name は "variation.色.サイズ" のパワータイプ名
 */
public class Variation {

	private String id;
	private String name;
	private int stock_quantity;

	public Variation() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStock_quantity() {
		return stock_quantity;
	}

	public void setStock_quantity(int stock_quantity) {
		this.stock_quantity = stock_quantity;
	}

	/** 色 (nameの2番目の階層) */
	public String getColor() {
		return part(1);
	}

	/** サイズ (nameの3番目の階層) */
	public String getSize() {
		return part(2);
	}

	private String part(int index) {
		// Splits on a literal dot: "variation.red.M" gives red and M, "variation.red" gives red
		// and an empty size, and a null name gives "" for both.
		String[] parts = name != null ? name.split("\\.") : new String[0];
		return index < parts.length ? parts[index] : "";
	}
}
