/*
 * Frame of an unrecognised format: it keeps only its type and version, with no payload and no
 * query.
 */
package jp.co.zaltelio.sst.data;

class UnknownFrame implements AudioFrame {
	private final int type;
	private final int version;

	UnknownFrame(int type, int version) {
		this.type = type;
		this.version = version;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getVersion() {
		return version;
	}
}
