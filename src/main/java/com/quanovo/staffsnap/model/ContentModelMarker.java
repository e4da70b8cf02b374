/*
 * Contract for content records: identity, text, media and link lists, shops, timestamps in raw and
 * parsed form, summary, belonging_to and page view count, plus short and verbose string forms.
 * ContentData implements it.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.IDGettable;
import com.quanovo.libv2.model.NewIconShowable;

import java.util.ArrayList;
import java.util.Date;

public interface ContentModelMarker extends IDGettable,NewIconShowable {
	
    public String getId();
	
    public void setId(String id);

	public String getContent() ;

	public void setContent(String content) ;

	public String getTitle() ;

	public void setTitle(String title) ;
	
    public String getName();
	
    public void setName(String name);

	public String getType() ;

	public void setType(String type);

	public ArrayList<ImageData> getImages() ;

	public void setImages(ArrayList<ImageData> images) ;

	public ArrayList<BrandData> getBrands() ;

	public void setBrands(ArrayList<BrandData> brands) ;

	public ArrayList<LinkData> getLinks() ;

	public void setLinks(ArrayList<LinkData> links) ;

	public ArrayList<ShopListModel.ShopData> getShops();
	
	public void setShops(ArrayList<ShopListModel.ShopData> shops);

	public String getUpdated_at() ;

	public void setUpdated_at(String updated_at) ;
	
	/**
	 * Parsed form of the matching raw string; ContentData returns null when that string is null or
	 * empty.
	 */
	public Date getUpdatedAtInDate();

	public String getPublic_at() ;

	public void setPublic_at(String public_at) ;
	
	public Date getPublicAtInDate();

	public String getContent_summary();

	public void setContent_summary(String content_summary);

	public ArrayList<Belonging_to> getBelonging_to();

	public void setBelonging_to(ArrayList<Belonging_to> belonging_to);
	
	public long getCount_pageview_total();
	
	public void setCount_pageview_total(long count_pageview_total);

	public String toString();
	
	/**
	 * Long debugging form, while toString stays short; the list models join these for their own
	 * toString.
	 */
	public String toVerboseString();
	

}
