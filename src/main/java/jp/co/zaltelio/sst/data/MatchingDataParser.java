/*
 * Decodes a byte array into an AudioFrame. The first byte picks the frame type and the next three
 * bytes give a little-endian version. After that comes a fixed-size body for each type, or a
 * length-prefixed string for type 2. Every read is length-checked and throws DataFormatException
 * if the input ends early. Bytes past the expected body are ignored.
 */
package jp.co.zaltelio.sst.data;

import java.io.ByteArrayInputStream;

public class MatchingDataParser {
	public static class DataFormatException extends Exception {
		public DataFormatException() {
			super();
		}
		
		public DataFormatException(String message) {
			super(message);
		}
	}
	
	private static int readInt(ByteArrayInputStream bais, int length) throws DataFormatException {
		byte[] bytes = new byte[length];
		// ByteArrayInputStream.read returns fewer bytes, or -1 at the end, when the input runs
		// short, so any mismatch means the frame is truncated.
		if (bais.read(bytes, 0, length) != length) {
			throw new DataFormatException("data length error");
		}
		return decodeInt(bytes, length);
	}
	
	private static int decodeInt(byte[] bytes, int length) {
		return decodeInt(bytes, 0, length);
	}
	
	// Little-endian decoding.
	private static int decodeInt(byte[] bytes, int offset, int length) {
		int result = 0;
		for (int i = 0; i < length; i++) {
			// Byte i is shifted to bit 8*i, so version bytes 01 02 00 decode to 0x0201, which is
			// 513. Masking with 0xFF stops bytes above 0x7F from sign-extending.
			result |= (bytes[offset+i] & 0xFF) << (i * 8);
		}
		return result;
	}
	
	public static AudioFrame parse(byte[] bytes) throws DataFormatException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		// The type is read as an unsigned value from 0 to 255, so a leading 0xFF gives 255 and
		// goes to the default branch.
		int type = readInt(bais, 1);
		
		AudioFrame result = null;
		
		switch (type) {
			case 1: 
				{
					int version = readInt(bais, 3);
					byte[] buffer = new byte[8]; 
					byte[] payload = new byte[7];
					
					if (bais.read(buffer, 0, 8) != 8) {
						throw new DataFormatException("data length error");
					}
					if (bais.read(payload, 0, 7) != 7) {
						throw new DataFormatException("data length error");
					}
					// The top bit of the first payload byte is also passed separately as the flag,
					// while the payload is kept whole.
					boolean flag = (payload[0] & 0x80) != 0;
					result = new SstMatchingData(type, version, buffer, payload, flag);
				}
				
				break;

			case 2:
				{
					int version = readInt(bais, 3);
					// The length runs from 0 to 65535. A length of 0 gives an empty string,
					// because reading zero bytes returns 0 and passes the check.
					int length = readInt(bais, 2);
					
					String url = readString(bais, length);
					result = new FrameType2(version, url);
				}
				break;

			case 0:
				{
					int version = readInt(bais, 3);
					byte[] buffer = new byte[9];
					if (bais.read(buffer, 0, 9) != 9) {
						throw new DataFormatException("data length error");
					}
					result = new FrameType0(version, buffer);					
				}
				break;
			case 3:
				{
					int version = readInt(bais, 3);
					byte[] buffer = new byte[13];
					if (bais.read(buffer, 0, 13) != 13) {
						throw new DataFormatException("data length error");
					}
					result = new FrameType3(version, buffer);					
				}
				break;
			case 4:
				{
					int version = readInt(bais, 3);
					byte[] buffer = new byte[13];
					if (bais.read(buffer, 0, 13) != 13) {
						throw new DataFormatException("data length error");
					}
					result = new FrameType4(version, buffer);					
				}
				break;
			case 5:
				{
					int version = readInt(bais, 3);
					byte[] buffer = new byte[9];
					if (bais.read(buffer, 0, 9) != 9) {
						throw new DataFormatException("data length error");
					}
					result = new FrameType5(version, buffer);					
				}
				break;
			// Unknown types still need the three version bytes, or DataFormatException is thrown.
			default:
				{
					int version = readInt(bais, 3);
					result = new UnknownFrame(type, version);
				}
				break;
		}			
		
		return result;
	}

	private static String readString(ByteArrayInputStream bais, int length) throws DataFormatException {
		byte[] bytes = new byte[length];
		if (bais.read(bytes, 0, length) != length) {
			throw new DataFormatException("data length error");
		}
		return decodeString(bytes);
		
	}

	private static String decodeString(byte[] bytes) {
		return decodeString(bytes, 0, bytes.length);
	}
	
	private static String decodeString(byte[] bytes, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			// Each byte is cast straight to a char, with no charset decoding.
			buffer.append(String.valueOf((char) bytes[offset+i]));
		}
		return buffer.toString();
	}
}
