/*
 * Builds a 16-byte block from a salt, an encoded id and a checksum, then RC4-encrypts it using the
 * MD5 digest of the data as the key. The two-argument overload draws a fresh 4-byte salt on each
 * call, so repeated calls on the same input give different output.
 */
package jp.co.zaltelio.sst.data;

import java.security.MessageDigest;
import java.security.SecureRandom;

import jp.co.zaltelio.crypto.Rc4;
import jp.co.zaltelio.device.IdEncoder;

public class DataEncryptor {
	public static byte[] encrypt(byte[] data, long id) {
		SecureRandom r = new SecureRandom();
		byte[] salt = new byte[4];
		r.nextBytes(salt);
		return encrypt(data, salt, id);
	}
	
	public static byte[] encrypt(byte[] data, byte[] salt, long id) {
		byte[] source = new byte[16];
		System.arraycopy(salt, 0, source, 0, 4);
		// Bytes 0–3 hold the first four salt bytes, and bytes 4–13 hold the first ten bytes of
		// IdEncoder.encode(id).
		System.arraycopy(IdEncoder.encode(id), 0, source, 4, 10);

		// 16-bit checksum of the first 14 bytes
		int sum = 0;
		for (int i = 0; i < 14; i++) {
			sum += source[i] & 0xFF;
		}
		// The checksum is stored high byte first. At most it is 14 × 255 = 3570, which is 0x0DF2,
		// so bytes 14 and 15 would be 0x0D and 0xF2.
		source[14] = (byte) (sum >> 8);
		source[15] = (byte) sum;
		
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		md5.update(data);
		byte[] key = md5.digest();
		byte[] result = new byte[source.length];
		
		Rc4 rc4 = new Rc4(key);
		rc4.crypt(source, 0, result, 0, source.length);
		return result;
	}
}
