/*
 * One frame decoded from audio; the format and service ids are the type and version under other
 * names, and only payload frames build a query.
 */
package jp.co.zaltelio.sst.data;

// 音声から読み取ったフレーム (type = フォーマットID, version = サービスID)
public interface AudioFrame {
	int getType();

	int getVersion();

	// not implemented by any frame.
	default String lookupLabel(long id) {
		return null;
	}

	default int getFormatId() {
		return getType();
	}

	default int getServiceId() {
		return getVersion();
	}

	// The query added to the service URL; only frames of the supported formats carry one.
	default String buildQuery(long userId) {
		return null;
	}
}
