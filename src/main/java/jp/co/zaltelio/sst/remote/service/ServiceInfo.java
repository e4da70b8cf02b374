/*
 * Read-only view of one service's server data, implemented by ServiceItem.
 */
package jp.co.zaltelio.sst.remote.service;

// サーバから取得したサービス1件の情報
public interface ServiceInfo {
	// 1 = valid
	int getStatus();

	String getUrl();

	boolean isQueryAppendable();

	boolean isAvailable();

	String getTag();

	boolean isExpired();
}
