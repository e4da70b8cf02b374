/*
 * Holds static, process-wide references that any class can assign and read: a Twitter client, an
 * RSS item, and news, blog, item, snap, coupon, shop and tag data. One caller stores an object
 * here and another picks it up later without passing it as an argument.
 */
package com.quanovo.staffsnap.util;

import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.CouponModel;
import com.quanovo.staffsnap.model.ItemListModel;
import com.quanovo.staffsnap.model.MessageData;
import com.quanovo.staffsnap.model.RSSItem;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.TagsListModel;

import java.util.ArrayList;

import winterwell.jtwitter.Twitter;

public class ActivityBridgeData {
	/**
	 * Nothing here resets these fields, so a value stays until it is reassigned. A reader may see
	 * an object left by an earlier assignment, or null if none was ever set.
	 */
	static public Twitter twitter;
	static public RSSItem rssItem;
	static public ArrayList<ContentData> newsList;
	static public ContentData contentData;
	static public MessageData messageData;
	static public ArrayList<ContentData> blogs;
	
	static public ArrayList<ItemListModel.ItemData> items;
	static public ItemListModel.ItemData itemData;
	static public SnapListModel.SnapData snapData;
	static public ArrayList<SnapListModel.SnapData> snaps;
	
	static public ArrayList<CouponModel.CouponData> coupons;
	static public CouponModel.CouponData couponData;
	static public ShopListModel.ShopData shopData;
	
	static public ArrayList<TagsListModel.TagsData> tagsDatas;
}
