/*
 * Payload frame whose format id is always 4; only the version and the data vary.
 */
package jp.co.zaltelio.sst.data;

class FrameType4 extends DataFrame {
	FrameType4(int version, byte[] data) {
		super(4, version, data);
	}
}
