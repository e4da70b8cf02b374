/*
 * Payload frame whose format id is always 0; only the version and the data vary.
 */
package jp.co.zaltelio.sst.data;

class FrameType0 extends DataFrame {
	FrameType0(int version, byte[] data) {
		super(0, version, data);
	}
}
