/*
 * Payload frame whose format id is always 3; only the version and the data vary.
 */
package jp.co.zaltelio.sst.data;

class FrameType3 extends DataFrame {
	FrameType3(int version, byte[] data) {
		super(3, version, data);
	}
}
