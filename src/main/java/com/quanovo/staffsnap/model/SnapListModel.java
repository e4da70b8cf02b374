/*
 * Holds a page of snaps together with the cache and status fields inherited from BaseCacheModel,
 * and defines SnapData, the snap entry read by the list and timeline adapters. Each SnapData adds
 * the author name, like and page-view totals and the products it uses to the common ContentData
 * fields, and can filter its tags by path prefix.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

public class SnapListModel extends BaseCacheModel{

	private ArrayList<SnapData> data;
	
	public ArrayList<SnapData> getData() {
		return data;
	}

	public void setData(ArrayList<SnapData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// data may be null here; dataToVerboseString iterates data without a check, so the null
		// case is handled before calling it.
		return "SnapListModel [data=" + (data == null ? "null" : dataToVerboseString()) + ", lifelimit=" + lifelimit + ", size="
				+ size + ", offset=" + offset + ", status=" + status + ", statuscode=" + statuscode + "]";
	}
	
	/**
	 * Concatenates each snap's verbose form between braces, with no separator between snaps.
	 */
	public String dataToVerboseString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (SnapData s : this.data) {
			sb.append(s.toVerboseString());
		}
		sb.append("}");
		return sb.toString();
	}
	
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing SnapListModel.
	 */
	public class SnapData extends ContentData{

		private String author_name;
		
		private long count_like_total;
		
		private long count_pageview_total;
		
		private ArrayList<ProductData> using_to;
		
		public ArrayList<ProductData> getUsing_to() {
			return using_to;
		}

		public void setUsing_to(ArrayList<ProductData> using_to) {
			this.using_to = using_to;
		}

		public String getAuthor_name() {
			return author_name;
		}

		public void setAuthor_name(String author_name) {
			this.author_name = author_name;
		}

		@Override
		public long getCount_pageview_total() {
			return count_pageview_total;
		}

		@Override
		public void setCount_pageview_total(long count_pageview_total) {
			this.count_pageview_total = count_pageview_total;
		}

		public long getCount_like_total() {
			return count_like_total;
		}

		public void setCount_like_total(long count_like_total) {
			this.count_like_total = count_like_total;
		}

		@Override
		public String toString() {
			// Only the title is returned, so the short string form of a snap is just its title.
			return title;
		}
		
		public String toVerboseString() {
			return "SnapData [author_name=" + author_name + ", count_like_total="
					+ count_like_total + ", count_pageview_total="
					+ count_pageview_total
					+ ", brands=" + brands + ", like=" + like + ", liked="
					+ liked + ", id=" + id + ", type=" + type + ", content="
					+ content + ", title=" + title + ", brands=" + brands
					+ ", images=" + images + ", links=" + links
					+ ", public_at=" + public_at + "]";
		}
		
		/**
		 * 特定のパスからはじまるタグを持つタグリストを返す。<br>
		 * @param prefix タグのパス名の先頭
		 */
		public ArrayList<TagsListModel.TagsData> getItemTagsWithPrefix(String prefix) {
			// Walks getTags in order and keeps each tag whose path name starts with prefix; for
			// prefix "/item", a tag "/item/shoes" is kept and "/brand/x" is dropped. A new list is
			// returned, empty when nothing matches.
			ArrayList<TagsListModel.TagsData> itemTags = new ArrayList<TagsListModel.TagsData>();
			for (TagsListModel.TagsData tag : getTags()) {
				if (tag.getPathname().startsWith(prefix)) {
					itemTags.add(tag);
				}
			}
			return itemTags;
		}
	}//内部classの終了：SnapData


	
}
