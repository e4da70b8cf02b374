/*
 * Format-2 frame holding a URL in place of a payload; it builds no query, so the default null is
 * returned.
 */
package jp.co.zaltelio.sst.data;

// URLを直接持つフレーム (非対応フォーマット)
class FrameType2 implements AudioFrame {
	private final int version;
	final String url;

	FrameType2(int version, String url) {
		this.version = version;
		this.url = url;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getVersion() {
		return version;
	}
}
