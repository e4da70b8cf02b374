/*
 * Cached response model holding a list of ShopData; each ShopData is a ContentData extended with
 * address, contact, hours, targets, coordinates, distance and products. brandNameComparator orders
 * shops by the name of their first brand and leaves null handling to BrandData.compareName, so
 * shops without brands, or whose first brand has no name, go last. getTargetText joins the targets
 * into one display string. toString prints each shop only by name, while toVerboseString lists
 * every field, including the inherited ones.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;
import java.util.Comparator;

public class ShopListModel extends BaseCacheModel {

	// ShopListModel.ShopData	<data> item
	private ArrayList<ShopData> data;

	public ArrayList<ShopData> getData() {
		return data;
	}

	public void setData(ArrayList<ShopData> data) {
		this.data = data;
	}

	/**
	 * 先頭ブランドの名前順 (ブランドのない店舗は最後)
	 */
	public static Comparator<ShopData> brandNameComparator() {
		return new Comparator<ShopData>() {
			@Override
			public int compare(ShopData lhs, ShopData rhs) {
				// Example: shops whose first brands are "B", none and "A" sort as "A", then "B",
				// then the shop without brands. Two shops without brands compare equal, so a
				// stable sort such as Collections.sort keeps their input order.
				return BrandData.compareName(firstBrandName(lhs), firstBrandName(rhs));
			}
		};
	}

	/**
	 * Returns null when the brands list is null or empty and also when the first brand's name is
	 * null; compareName treats all of these the same way.
	 */
	private static String firstBrandName(ShopData shop) {
		return shop.getBrands() != null && shop.getBrands().size() > 0 ? shop.getBrands().get(0).getName() : null;
	}

	@Override
	public String toString() {
		return "ShopListModel [data=" + data + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

	/**
	 * 店舗データ
	 */
	public static class ShopData extends ContentData {

		private String zipcode;
		private String address1;
		private String address2;
		private String region_name;
		private String tel;
		private String fax;
		private String open_hours;
		private String description;
		private String carried_brands;
		/** 取り扱い対象 */
		private ArrayList<String> targets;
		/**
		 * Latitude and longitude are kept as strings exactly as received, and nothing here parses
		 * them.
		 */
		private String latitude;
		private String longitude;
		/** 現在地からの距離 (m) */
		private Double distance;
		private ArrayList<ProductData> products;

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

		public String getRegion_name() {
			return region_name;
		}

		public void setRegion_name(String region_name) {
			this.region_name = region_name;
		}

		public String getTel() {
			return tel;
		}

		public void setTel(String tel) {
			this.tel = tel;
		}

		public String getFax() {
			return fax;
		}

		public void setFax(String fax) {
			this.fax = fax;
		}

		public String getOpen_hours() {
			return open_hours;
		}

		public void setOpen_hours(String open_hours) {
			this.open_hours = open_hours;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getCarried_brands() {
			return carried_brands;
		}

		public void setCarried_brands(String carried_brands) {
			this.carried_brands = carried_brands;
		}

		public ArrayList<String> getTargets() {
			return targets;
		}

		public void setTargets(ArrayList<String> targets) {
			this.targets = targets;
		}

		/**
		 * 取り扱い対象を「、」区切りで返す。ない場合は空文字 (nullは返さない)
		 */
		public String getTargetText() {
			// Skips null and empty entries and puts the separator only between kept items. For
			// example, ["men", "", null, "kids"] becomes "men、kids", and a null or all-empty list
			// gives "".
			StringBuilder sb = new StringBuilder();
			if (targets != null) {
				for (String target : targets) {
					if (target == null || "".equals(target)) {
						continue;
					}
					// Testing the builder length instead of the loop index means a skipped first
					// entry cannot leave a leading separator.
					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(target);
				}
			}
			return sb.toString();
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public Double getDistance() {
			return distance;
		}

		public void setDistance(Double distance) {
			this.distance = distance;
		}

		public ArrayList<ProductData> getProducts() {
			return products;
		}

		public void setProducts(ArrayList<ProductData> products) {
			this.products = products;
		}

		@Override
		public String toString() {
			// Only the name, which keeps ShopListModel.toString short; toVerboseString gives the
			// full dump.
			return name;
		}

		@Override
		public String toVerboseString() {
			// id, name, brands, tags, follow and followed are fields of ContentData, read directly
			// here.
			return "ShopData [id=" + id + ", name=" + name + ", brands=" + brands
					+ ", tags=" + tags + ", follow=" + follow + ", followed=" + followed
					+ ", zipcode=" + zipcode + ", address1=" + address1 + ", address2="
					+ address2 + ", region_name=" + region_name + ", tel=" + tel
					+ ", fax=" + fax + ", open_hours=" + open_hours + ", description="
					+ description + ", carried_brands=" + carried_brands + ", targets="
					+ targets + ", latitude=" + latitude + ", longitude=" + longitude
					+ ", distance=" + distance + ", products=" + products + "]";
		}
	}
}
