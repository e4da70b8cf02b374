/*
 * Cached response model whose single data item holds the raw content text, its update time and a
 * list of image URLs. The nested types are plain holders. Their toString methods chain, so
 * printing the model shows the whole tree next to the cache fields inherited from BaseCacheModel.
 */
package com.quanovo.staffsnap.model;

import com.quanovo.libv2.model.BaseCacheModel;

import java.util.ArrayList;

/**
 * フリーコンテンツ。content はJSONテキストのまま呼び出し側で読む
 */
public class FreeContentModel extends BaseCacheModel {

	// FreeContentModel.FreeContentData	<data> item
	private FreeContentData data;

	public FreeContentData getData() {
		return data;
	}

	public void setData(FreeContentData data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "FreeContentModel [data=" + data + ", lifelimit=" + lifelimit
				+ ", size=" + size + ", offset=" + offset + ", status="
				+ status + ", statuscode=" + statuscode + "]";
	}

	/**
	 * Holder for the data item; content stays as text and updated_at as a string, and neither is
	 * parsed here.
	 */
	public static class FreeContentData {
		private String content;
		private String updated_at;
		private ArrayList<FreeContentImage> images;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getUpdated_at() {
			return updated_at;
		}

		public void setUpdated_at(String updated_at) {
			this.updated_at = updated_at;
		}

		public ArrayList<FreeContentImage> getImages() {
			return images;
		}

		public void setImages(ArrayList<FreeContentImage> images) {
			this.images = images;
		}

		@Override
		public String toString() {
			return "FreeContentData [content=" + content + ", updated_at="
					+ updated_at + ", images=" + images + "]";
		}
	}

	/**
	 * One image entry, carrying only its URL.
	 */
	public static class FreeContentImage {
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return "FreeContentImage [url=" + url + "]";
		}
	}
}
