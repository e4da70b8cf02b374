/*
 * Implements the RC4 stream cipher: setKey builds a 256-byte permutation, and crypt steps index
 * and keyIndex through it, XORing one keystream byte into each input byte. The two indices persist
 * between calls, so consecutive crypt calls continue one stream.
 */
package jp.co.zaltelio.crypto;

public class Rc4 {

	private byte state[] = new byte[256];
	private int index;
	private int keyIndex;
	private boolean ready = false;
	
	public Rc4() {
	}
	public Rc4(byte[] key) {
		setKey(key);
	}
	
	// key-scheduling: permutes the state table with the key and resets the stream position
	public void setKey(byte[] key) {
		
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		
		int j = 0;
		int k = 0;
		for (int i = 0; i < 256; i++) {
			// Signed bytes still add up to the right index mod 256 after the mask; an empty key
			// throws ArithmeticException from k%0.
			j = (j + state[i] + key[k%key.length])&0xff;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
			k++;
		}
		index = 0;
		keyIndex = 0;
		ready = true;
	}
	
	// XORs sz bytes of inbuf with the keystream and writes them to outbuf
	public void crypt(byte[] inbuf,int inoff,byte[] outbuf,int outoff,int sz) {
		if (!ready) throw new IllegalStateException("key is not set");
		int i = index;
		int j = keyIndex;
		while(sz-->0) {
			i = (i + 1) & 0xff;
			j = (j + state[i])&0xff;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
			int k = (state[i] + state[j])&0xff;
			outbuf[outoff] = (byte)(inbuf[inoff] ^ state[k]);
			outoff++;
			inoff++;
		}
		index = i;
		keyIndex = j;
	}
	
}
