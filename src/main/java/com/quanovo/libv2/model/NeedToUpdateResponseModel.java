/*
 * Response bean saying whether the app needs an update, where to get it, and when caches were last
 * flushed. The flush time is kept as raw text and is turned into a Date only when asked, through
 * ISO8601Parser.
 */
package com.quanovo.libv2.model;

import com.quanovo.libv2.util.ISO8601Parser;

import java.util.Date;

/**
 * アプリの更新要否とキャッシュ全削除日時の応答
 */
public class NeedToUpdateResponseModel extends BaseCacheModel {

	protected NeedToUpdateData data;

	public static class NeedToUpdateData {
		protected boolean needtoupdate;
		protected String updateurl;
		/**
		 * Raw timestamp text as received; getCacheLastFlashInDate is the only place it gets
		 * converted.
		 */
		protected String cache_last_flash;

		public boolean isNeedtoupdate() {
			return needtoupdate;
		}
		public void setNeedtoupdate(boolean needtoupdate) {
			this.needtoupdate = needtoupdate;
		}
		public String getUpdateurl() {
			return updateurl;
		}
		public void setUpdateurl(String updateurl) {
			this.updateurl = updateurl;
		}
		public String getCache_last_flash() {
			return cache_last_flash;
		}
		public void setCache_last_flash(String cache_last_flash) {
			this.cache_last_flash = cache_last_flash;
		}

		/**
		 * cache_last_flash（yyyy-MM-dd'T'HH:mm:ssZ）の Date。読めなければ null
		 */
		public Date getCacheLastFlashInDate() {
			// A null field returns null without calling the parser; any other string is handed to
			// ISO8601Parser.parse, which decides the result.
			return (cache_last_flash == null) ? null : ISO8601Parser.parse(cache_last_flash);
		}
	}

	public NeedToUpdateData getData() {
		return data;
	}

	public void setData(NeedToUpdateData data) {
		this.data = data;
	}
}
