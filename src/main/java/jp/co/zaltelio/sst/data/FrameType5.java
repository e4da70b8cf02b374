/*
 * Payload frame whose format id is always 5; only the version and the data vary.
 */
package jp.co.zaltelio.sst.data;

class FrameType5 extends DataFrame {
	FrameType5(int version, byte[] data) {
		super(5, version, data);
	}
}
