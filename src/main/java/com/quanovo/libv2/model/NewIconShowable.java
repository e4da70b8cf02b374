/*
 * Contract for items that may show a NEW badge: an id, the raw creation timestamp, the Date used
 * to judge newness, and a verbose string for debugging.
 */
package com.quanovo.libv2.model;

import java.util.Date;

/**
 * NEW アイコンを出せるデータ（NewStatusManager が ID と公開日時で管理する）
 */
public interface NewIconShowable {
	public String getId();

	public String getCreated_at();

	/**
	 * public_at の Date、なければ created_at の Date
	 */
	public Date getPublicAtOrCreatedAtInDate();

	public String toVerboseString();
}
