package jp.co.zaltelio.device;

public class IdEncoder {

    // 8 little-endian id bytes followed by a 2-byte checksum (sum of 16-bit words mod 10000)
    public static byte[] encode(long id) {
        byte[] bytes = new byte[10];
        for(int i = 0; i < 8; ++i) {
            bytes[i] = (byte)(id >> (i * 8));
        }
        int sum = 0;
        for(int i = 0; i < 4; ++i) {
            // Each 16-bit word is masked to unsigned before adding; four words at most 262140 fit
            // an int.
            sum += (id >> (i * 16)) & 0xffff;
        }
        // The remainder is below 10000, so bytes 8 and 9 hold it without loss.
        sum %= 10000;
        bytes[8] = (byte)(sum & 0xff);
        bytes[9] = (byte)(sum >> 8);
        return bytes;
    }

}
