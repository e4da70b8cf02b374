/*
 * Plain data record for one piece of content, such as an entry shown by BlogCellAdapter.
 * Timestamps are kept as raw strings and parsed on demand with ISO8601Parser, and the like and
 * follow flags are nullable Booleans. It implements ContentModelMarker, so code can read it
 * through that interface.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.util.ISO8601Parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ContentData implements ContentModelMarker, NewIconShowable {
	protected String id;
	protected String type;
	protected String content;
	protected String title;
	protected String name;
	protected ArrayList<BrandData> brands;
	protected ArrayList<ImageData> images;
	protected ArrayList<LinkData> links;
	/**
	 * Shop and tag entries use types nested in ShopListModel and TagsListModel; BlogCellAdapter
	 * reads the first of each for the shop label and the category badge.
	 */
	protected ArrayList<ShopListModel.ShopData> shops;
	protected ArrayList<TagsListModel.TagsData> tags;
	protected String updated_at;
	protected String public_at;
	protected String created_at;
	/**
	 * Boxed Booleans stay null when unset; the is- getters return them as they are, so callers
	 * that unbox must check for null first.
	 */
	protected Boolean like;
	protected Boolean liked;
	protected Boolean follow;
	protected Boolean followed;
	protected String properties;
	protected ArrayList<Belonging_to> belonging_to;
	protected String content_summary;
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	protected long count_pageview_total;
	protected String url;

	/**
	 * A null or empty string gives null without calling the parser; any other value goes to
	 * ISO8601Parser.parse as is, and the two getters below follow the same rule.
	 */
	public Date getUpdatedAtInDate() {
		return this.updated_at != null && !"".equals(updated_at) ? ISO8601Parser.parse(updated_at) : null;
	}

	public Date getPublicAtInDate() {
		return this.public_at != null && !"".equals(public_at) ? ISO8601Parser.parse(public_at) : null;
	}

	public Date getCreatedAtInDate() {
		return this.created_at != null && !"".equals(created_at) ? ISO8601Parser.parse(created_at) : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<ImageData> getImages() {
		return images;
	}

	public void setImages(ArrayList<ImageData> images) {
		this.images = images;
	}

	public ArrayList<BrandData> getBrands() {
		return brands;
	}

	public void setBrands(ArrayList<BrandData> brands) {
		this.brands = brands;
	}

	public ArrayList<LinkData> getLinks() {
		return links;
	}

	public void setLinks(ArrayList<LinkData> links) {
		this.links = links;
	}

	public ArrayList<ShopListModel.ShopData> getShops() {
		return shops;
	}

	public void setShops(ArrayList<ShopListModel.ShopData> shops) {
		this.shops = shops;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public String getPublic_at() {
		return public_at;
	}

	public void setPublic_at(String public_at) {
		this.public_at = public_at;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public Boolean isLike() {
		return like;
	}

	public void setLike(Boolean like) {
		this.like = like;
	}

	public Boolean isLiked() {
		return liked;
	}

	public void setLiked(Boolean liked) {
		this.liked = liked;
	}

	public Boolean isFollow() {
		return follow;
	}

	public void setFollow(Boolean follow) {
		this.follow = follow;
	}

	public Boolean isFollowed() {
		return followed;
	}

	public void setFollowed(Boolean followed) {
		this.followed = followed;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	/**
	 * Returns just the title, which may be null; full field dumps go through toVerboseString.
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * @return the tags
	 */
	public ArrayList<TagsListModel.TagsData> getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(ArrayList<TagsListModel.TagsData> tags) {
		this.tags = tags;
	}

	@Override
	public String getContent_summary() {
		return content_summary;
	}

	@Override
	public void setContent_summary(String content_summary) {
		this.content_summary = content_summary;
	}

	@Override
	public ArrayList<Belonging_to> getBelonging_to() {
		return belonging_to;
	}

	@Override
	public void setBelonging_to(ArrayList<Belonging_to> belonging_to) {
		this.belonging_to = belonging_to;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(final String url) {
		this.url = url;
	}

	/**
	 * @return the count_pageview_total
	 */
	public long getCount_pageview_total() {
		return count_pageview_total;
	}

	/**
	 * @param count_pageview_total
	 *            the count_pageview_total to set
	 */
	public void setCount_pageview_total(final long count_pageview_total) {
		this.count_pageview_total = count_pageview_total;
	}

	@Override
	public String toVerboseString() {
		return "ContentData [id=" + id + ", type=" + type + ", content="
				+ content + ", title=" + title + ", brands=" + brands
				+ ", images=" + images + ", links=" + links + ", shops="
				+ shops + ", public_at=" + public_at + ", created_at="
				+ created_at + ", like=" + like + ", liked=" + liked
				+ ", properties=" + properties
				+ ", count_pageview_total=" + count_pageview_total
				+ "]";
	}

    /**
     * 
     * @return
     *  public_atのdate。なければcreated_atのdate。どちらもなければnull。
     */
    public Date getPublicAtOrCreatedAtInDate() {
        Date d = getPublicAtInDate();
        // created_at is parsed only when public_at yields no date.
        if(d == null) {
            d = getCreatedAtInDate();
        }
        return d;
    }

    /**
     * Parses public_at with a fixed year-month-day pattern, so only the leading date part counts
     * and the result is midnight in the default time zone. A string that does not start with that
     * pattern prints a stack trace and yields null, as do null and empty strings.
     */
    public Date getPublicAtInDateOnlyDay() {
        Date date = null ;
        if(public_at != null && !"".equals(public_at)) {
        	try{
        		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
        		
        		date = sdFormat.parse(public_at);
        	}catch(ParseException e){
        		e.printStackTrace();
        	}
        }
        return date;
    }
}
