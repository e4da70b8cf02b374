/*
 * Builds one feed entry from a parsed RSS element. The constructor pulls each field by trying its
 * tag names in order and resolves the link against the feed URL. It also runs the description
 * through ReplaceDestURLUtil, which supplies both the rewritten HTML and the image list. A
 * tag-stripped copy of that rewritten description is kept alongside it. The NewIconShowable
 * methods expose the link path as an id and the raw date string as the creation time.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.model.RSSElementModel;
import com.quanovo.libv2.util.ISO8601Parser;
import com.quanovo.staffsnap.util.ReplaceDestURLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class RSSItem implements NewIconShowable{
	// Element names tried in order; the first one present wins
	private static final String[] title_tags = new String[]{"title"};
	private static final String[] link_tags = new String[]{"link"};
	private static final String[] description_tags = new String[]{"description"};
	private static final String[] publisher_tags = new String[]{"dc:publisher"};
	private static final String[] creator_tags = new String[]{"dc:creator"};
	/**
	 * dc:date is checked before pubDate, so when an item carries both, the dc:date value is kept.
	 */
	private static final String[] date_tags = new String[]{"dc:date","pubDate"};
	
	private URL baseURL;
	private String url;
	private String title;
	private String link;
	private String description;
	private String descriptionTagRemover;
	private List<ImageData> images;
	private String publisher;
	private String creator;
	private String pubDate;
	
	/**
	 * Order matters here: the description must be rewritten before the tag-stripped copy and the
	 * image list are taken from it. The url argument is used only to resolve links and is not
	 * stored in the url field.
	 */
	public RSSItem(RSSElementModel item, String url){
		this.title = this.getText(title_tags,item);
		this.link = this.getDestURL(this.getText(link_tags,item),url);
		this.description = this.getText(description_tags,item);
		ReplaceDestURLUtil replaceDestURLUtil = new ReplaceDestURLUtil(this.description,url);
		this.description = replaceDestURLUtil.getAfterContent();
		// Removes each tag non-greedily, so "<p>Hi <b>there</b></p>" becomes "Hi there". The copy
		// is fixed at construction and setDescription does not refresh it.
		this.descriptionTagRemover = this.description.replaceAll("<.+?>","");
		this.images = replaceDestURLUtil.getImages();
		this.publisher = this.getText(publisher_tags,item);
		this.creator = this.getText(creator_tags,item);
		this.pubDate = this.getText(date_tags,item);
	}
	
	/**
	 * Returns the first non-null value among the tags, or null when the item has none of them.
	 */
	private String getText(String[] tags,RSSElementModel item) {
		String text = null;
		for (String tag : tags) {
			text = item.getElementValue(tag);
			if( text != null ) break;
		}
		return text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public Date getPubDateInDate(){
		return ISO8601Parser.parse(pubDate);
	}

	public List<ImageData> getImages() {
		return images;
	}

	public void setImages(List<ImageData> images) {
		this.images = images;
	}

	public String getDescriptionHtmlTagRemover() {
		return descriptionTagRemover;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	public String getId() {
		// Uses only the path of the link, so a link ending in /news/1 gives the id /news/1. If the
		// link cannot be parsed, the url field, assigned only through setUrl, is returned instead.
		String path;
		try {
			URL url = new URL(getLink());
			path = url.getPath();
		} catch (MalformedURLException e) {
			path = this.url;
		}
		return path;
	}
	@Override
	public String getCreated_at() {
		return getPubDate();
	}
	@Override
	public Date getPublicAtOrCreatedAtInDate() {
		return getPubDateInDate();
	}
	@Override
	public String toVerboseString() {
		return "RSSItem [id=" + getLink()+ ", title=" + title
				+ ", link=" + link + ", description="
				+ description + ", publisher=" + publisher + ", creator="
				+ creator + ", upDate=" + pubDate + "]";
	}

	// Resolves a possibly relative link against the feed URL; keeps it unchanged if either is malformed
	private String getDestURL(String url, String baseURL){
		try {
			URL base = new URL(baseURL);
			URL dest = new URL(base, url);
			url = dest.toString();
		} catch (MalformedURLException e) {
		}
		return url;
	}
}
