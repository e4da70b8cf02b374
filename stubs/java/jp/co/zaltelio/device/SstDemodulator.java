package jp.co.zaltelio.device;

/**
 * STAND-IN for the SDK's acoustic demodulator/decoder, which is not in this checkout and not served
 * by any package. It does no demodulation: each recorded chunk that is not silence (all zero bytes)
 * is handed on as the decoded message bytes, so a test can feed a frame through AudioRecord.
 */
class SstDemodulator {

    // Returns the message in the recorded bytes, or null if there is none.
    byte[] decode(byte[] pcm, int length) {
        for (int i = 0; i < length; i++) {
            if (pcm[i] != 0) {
                byte[] message = new byte[length];
                System.arraycopy(pcm, 0, message, 0, length);
                return message;
            }
        }
        return null;
    }
}
