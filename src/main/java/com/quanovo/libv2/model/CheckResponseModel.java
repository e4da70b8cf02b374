/*
 * Response bean for a username or password check. The answer is read as getData().isFound(), so
 * data has to be present first, because it stays null until it is set.
 */
package com.quanovo.libv2.model;

/**
 * ユーザ名・パスワードの確認の応答（found: ユーザ名が登録済み／パスワードが正しい）
 */
public class CheckResponseModel extends BaseCacheModel {

	protected CheckResponseData data;

	public static class CheckResponseData {
		protected boolean found;

		public boolean isFound() {
			return found;
		}
		public void setFound(boolean found) {
			this.found = found;
		}
	}

	public CheckResponseData getData() {
		return data;
	}

	public void setData(CheckResponseData data) {
		this.data = data;
	}
}
