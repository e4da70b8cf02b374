/*
 * Frame carrying a payload, which it turns into the query sent along with the service lookup.
 */
package jp.co.zaltelio.sst.data;

// ペイロードを持つフレーム (フォーマット 0, 3, 4, 5)
class DataFrame implements AudioFrame {
	private final int type;
	private final int version;
	private final byte[] data;

	DataFrame(int type, int version, byte[] data) {
		this.type = type;
		this.version = version;
		this.data = data;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getVersion() {
		return version;
	}

	/**
	 * data=<payload, hex>&token=<hex of DataEncryptor's token>: the token holds the user id under a
	 * key made from the payload, so the service can check who sent the frame.
	 */
	@Override
	public String buildQuery(long userId) {
		return "data=" + hex(data) + "&token=" + hex(DataEncryptor.encrypt(data, userId));
	}

	/**
	 * Two lowercase hex digits per byte: -1 gives ff and 10 gives 0a; an empty array gives an
	 * empty string.
	 */
	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
