/*
 * Brand record read from JSON, with its images, two follow flags and a selected flag used only on
 * screen. brandnameComparator sorts by name through compareName, and ShopListModel reuses
 * compareName to order shops by their first brand.
 */
package com.quanovo.staffsnap.model;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * ブランドデータ
 */
public class BrandData {

	private String id;
	private String name;
	private String phonetic_name;
	private ArrayList<ImageData> images;
	private boolean follow;
	private boolean followed;
	/** 画面上の選択状態 (JSONにはない) */
	private boolean selected;

	/**
	 * ブランド名順 (名前のないブランドは最後)
	 */
	public static Comparator<BrandData> brandnameComparator() {
		return new Comparator<BrandData>() {
			@Override
			public int compare(BrandData lhs, BrandData rhs) {
				return compareName(lhs.getName(), rhs.getName());
			}
		};
	}

	/**
	 * Package-visible comparison that puts nulls last: null vs "A" gives 1, "A" vs null gives -1,
	 * and two nulls give 0. Otherwise String.compareTo orders by UTF-16 code units, so case
	 * matters and "B" sorts before "a".
	 */
	static int compareName(String lhs, String rhs) {
		if (lhs == null || rhs == null) {
			return lhs == null ? (rhs == null ? 0 : 1) : -1;
		}
		return lhs.compareTo(rhs);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhonetic_name() {
		return phonetic_name;
	}

	public void setPhonetic_name(String phonetic_name) {
		this.phonetic_name = phonetic_name;
	}

	public ArrayList<ImageData> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageData> images) {
		this.images = images;
	}

	/**
	 * index番目の画像。ない場合はnull
	 */
	public ImageData getImageData(int index) {
		// The null and bounds checks mean that index -1 or 2 on a two-image list, or any index
		// when images is null, returns null instead of throwing.
		return images != null && index >= 0 && index < images.size() ? images.get(index) : null;
	}

	public boolean isFollow() {
		return follow;
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		// Returns only the name, which can be null; toVerboseString prints every field except
		// selected.
		return name;
	}

	public String toVerboseString() {
		return "BrandData [id=" + id + ", name=" + name + ", phonetic_name="
				+ phonetic_name + ", images=" + images + ", follow=" + follow
				+ ", followed=" + followed + "]";
	}
}
