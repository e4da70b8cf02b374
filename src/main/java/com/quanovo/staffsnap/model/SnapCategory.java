/*
 * Collects a snap filter of colors, one main category and subcategories. It turns them into a
 * URL-encoded "or" tag query plus display strings. getTag picks the tag form by which parts are
 * set, and when everything is empty it returns an empty string.
 */
package com.quanovo.staffsnap.model;

import java.util.ArrayList;

public class SnapCategory {
	public ArrayList<String> colors = new ArrayList<String> ();
	public String category = "";
	public ArrayList<String> subCategories = new ArrayList<String> ();

	public SnapCategory() {
	}

	public String getTag() {

		String result = "";

		// Colors [red], category tops and subCategories [shirt, knit] yield
		// (or%20ac.snap.item.red.tops.shirt%20ac.snap.item.red.tops.knit), where %20 is an encoded
		// space between terms.
		if (!colors.isEmpty() || !subCategories.isEmpty() || !category.equals("")) {
			result += "(or"; // (or
			if (!colors.isEmpty()) {
				if (!subCategories.isEmpty()) {
					// カラーとサブカテゴリを全て考慮する場合
					for (String color : colors) {
						// The loop variable shadows the field, so this.category is the main
						// category and category is the current subcategory.
						for (String category : subCategories) {
							result += "%20"
								+ "ac.snap.item."
								+ color
								+ "."
								+ this.category
								+ "."
								+ category;
						}
					}
				} else {
					// カテゴリ全選択時
					if (!this.category.equals("")) {
						for (String color : colors) {
							result += "%20"
								+ "ac.snap.item." // スナップカテゴリ
								+ color
								+ "."
								+ this.category;
						}
					} else {
						// カテゴリ未指定の色のみ
						for (String color : colors) {
							result += "%20ac.colorfamily." + color;
						}
					}
				}
			} else {
				if (!subCategories.isEmpty()) {
					// サブカテゴリのみの選択
					for (String category : subCategories) {
						result += "%20"
							+ "ac.product.category."
							+ this.category
							+ "."
							+ category;
					}
				} else {
					// カテゴリ選択のみ
					result += "%20ac.product.category." + this.category;
				}
			}
			result += ")"; // )
		}

		return result;
	}

	public String getDisplayedColors() {
		if (colors.isEmpty()) {
			return "All";
		} else {
			return commaSeparated(colors);
		}
	}

	/**
	 * Subcategories take precedence; the main category shows only when none are chosen, and "All"
	 * when that is empty too.
	 */
	public String getDisplayedCategories() {
		if (!subCategories.isEmpty()) {
			return commaSeparated(subCategories);
		}
		if (category.equals("")) {
			return "All";
		}
		return category;
	}

	private static String commaSeparated(ArrayList<String> strings) {
		String result = "";

		for (int i = 0; i < strings.size(); i++) {
			if (i > 0) {
				result += ", ";
			}
			result += strings.get(i);
		}

		return result;
	}

}
