/*
 * Holds a cached list of product items. Each ItemData adds names, prices, material, origin, a sale
 * flag, size, url and a list of ProductData to the fields it inherits from ContentData. toString
 * expands the list through each item's verbose form.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class ItemListModel extends BaseCacheModel {
	private ArrayList<ItemData> data;

	public ArrayList<ItemData> getData() {
		return data;
	}

	public void setData(ArrayList<ItemData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ItemListModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

    /**
     * Joins each item's verbose string inside braces with no separator; data must be non-null,
     * which toString checks before calling this.
     */
    public String dataToVerboseString () {
    	StringBuilder sb = new StringBuilder();
    	sb.append("{");
    	for(ItemData s : data) {
    		sb.append(s.toVerboseString());
    	}
    	sb.append("}");
    	return sb.toString();
    }
	
	
	public class ItemData extends ContentData {
		private String product_name;
		private String product_number;
		/**
		 * The price fields are Integer rather than int, so a missing value stays null and prints
		 * as null.
		 */
		private Integer price;
		private Integer sell_price;
		private Integer sale_price;
		private String material;
		private String country_of_origin;
		private boolean on_sale;
		private String product_size;
		/**
		 * The url accessors override a supertype's and store the value in this class's own field.
		 */
		private String url;
		/**
		 * Each item holds a list of ProductData, null until set.
		 */
		private ArrayList<ProductData> products;

		public String getProduct_name() {
			return product_name;
		}

		public void setProduct_name(String product_name) {
			this.product_name = product_name;
		}

		public String getProduct_number() {
			return product_number;
		}

		public void setProduct_number(String product_number) {
			this.product_number = product_number;
		}

		public Integer getPrice() {
			return price;
		}

		public void setPrice(Integer price) {
			this.price = price;
		}

		public Integer getSell_price() {
			return sell_price;
		}

		public void setSell_price(Integer sell_price) {
			this.sell_price = sell_price;
		}

		public Integer getSale_price() {
			return sale_price;
		}

		public void setSale_price(Integer sale_price) {
			this.sale_price = sale_price;
		}

		public String getMaterial() {
			return material;
		}

		public void setMaterial(String material) {
			this.material = material;
		}

		public String getCountry_of_origin() {
			return country_of_origin;
		}

		public void setCountry_of_origin(String country_of_origin) {
			this.country_of_origin = country_of_origin;
		}

		/**
		 * on_sale is a primitive, so it defaults to false when unset.
		 */
		public boolean isOn_sale() {
			return on_sale;
		}

		public void setOn_sale(boolean on_sale) {
			this.on_sale = on_sale;
		}

		public String getProduct_size() {
			return product_size;
		}

		public void setProduct_size(String product_size) {
			this.product_size = product_size;
		}


		@Override
		public String getUrl() {
			return url;
		}

		@Override
		public void setUrl(String url) {
			this.url = url;
		}

		public ArrayList<ProductData> getProducts() {
			return products;
		}

		public void setProducts(ArrayList<ProductData> products) {
			this.products = products;
		}
		
		/**
		 * id, type, content, title, brands, images, links and public_at are not declared in
		 * ItemData and are read from inherited fields.
		 */
		public String toVerboseString() {
			return "ItemData [product_name=" + product_name
					+ ", product_number=" + product_number + ", price=" + price
					+ ", sell_price=" + sell_price + ", material=" + material
					+ ", country_of_origin=" + country_of_origin + ", on_sale="
					+ on_sale + ", product_size=" + product_size + ", id="
					+ id + ", type=" + type + ", content=" + content
					+ ", title=" + title + ", brands=" + brands + ", images="
					+ images + ", links=" + links + ", public_at=" + public_at
					+ "]";
		}
		
	
	}
	
	
}
