/*
 * Feeds a frame of bytes through Robolectric's ShadowAudioRecord into the shared LanleBexManager
 * and records the listener callbacks it gets. microphoneHears installs a source that returns the
 * frame once and zeros after that. listen starts the manager and idles the main looper until two
 * callbacks have arrived, then detaches the listener. The test expects a service the server does
 * not know to be accepted and then to fail fetching with LanleBexErrorNoService.
 */
package jp.lanlebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import jp.lanlebex.LanleBexManager.LanleBexError;
import jp.lanlebex.LanleBexManager.LanleBexFormatType;
import jp.lanlebex.LanleBexManager.LanleBexState;
import standin.StandInServer;

/** The SDK's job: a frame recorded through AudioRecord is accepted and looked up on the server. */
@RunWith(RobolectricTestRunner.class)
public class LanleBexManagerTest {

	/** Records what the manager reports and accepts every service. */
	static class Recorder implements LanleBexManager.LanleBexManagerListener {
		/**
		 * Callbacks in arrival order; the test compares this whole list, so both the order and the
		 * exact wording matter.
		 */
		final List<String> calls = new ArrayList<String>();
		String url;
		LanleBexError error;

		public void onChangeState(LanleBexState state) {}
		/**
		 * Accepting every service makes the manager go on to the server lookup, which is what
		 * produces the second callback.
		 */
		public boolean canAcceptService(LanleBexFormatType type, int serviceId) { return true; }
		public void onNotAcceptService(LanleBexFormatType type, int serviceId) { calls.add("not accepted"); }
		public void onAcceptService(LanleBexFormatType type, int serviceId) { calls.add("accepted " + type + " " + serviceId); }
		public void onEndFetching(LanleBexFormatType type, int serviceId, String url, String tag) { this.url = url; calls.add("fetched " + tag); }
		public void onFailToInitialize(LanleBexError e) { error = e; calls.add("init failed"); }
		public void onErrorAudio(LanleBexError e) { error = e; calls.add("audio failed"); }
		public void onErrorFetching(LanleBexFormatType type, int serviceId, LanleBexError e) { error = e; calls.add("fetch failed"); }
		public void onEndUpdateServiceInfoManually() {}
		public void onErrorUpdateServiceInfoManually(LanleBexError e) {}
	}

	/** The microphone gives the frame's bytes once, then silence. */
	static void microphoneHears(final byte[] frame) {
		// A one-element array, because the anonymous class can capture only final locals. The
		// single flag is shared by every source the provider creates, so only the first read of
		// any AudioRecord gets the frame.
		final boolean[] heard = { false };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// The 5 ms sleep paces each read. An interrupt ends the read with 0 bytes.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return 0;
				}
				// Zeros the whole requested span first and then copies the frame to its start.
				// With a size of 4096 and a 13-byte frame, the first read returns 13 and every
				// later read returns 4096 bytes of zeros.
				Arrays.fill(data, offset, offset + size, (byte) 0);
				if (heard[0]) return size;
				heard[0] = true;
				System.arraycopy(frame, 0, data, offset, frame.length);
				return frame.length;
			}
		});
	}

	static Recorder listen(byte[] frame) throws InterruptedException {
		StandInServer.ensureStarted();
		microphoneHears(frame);
		Recorder recorder = new Recorder();
		LanleBexManager manager = LanleBexManagerFactory.getSharedManager(RuntimeEnvironment.getApplication());
		manager.setListener(recorder);
		assertTrue(manager.start());
		// At most 500 rounds of 10 ms, about 5 s, until the accept callback and a result callback
		// are both in.
		for (int i = 0; i < 500 && recorder.calls.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Detached before returning so that later callbacks from the manager no longer change the
		// recorder the test inspects.
		manager.setListener(null);
		return recorder;
	}

	@Test
	public void serviceUnknownToTheServerIsReported() throws Exception {
		// format 0 (MINIS), service 1999, 9 payload bytes
		Recorder r = listen(new byte[] { 0, (byte) 0xcf, 0x07, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		// The exact list also proves that nothing else was reported, such as an init or audio
		// failure.
		assertEquals(Arrays.asList("accepted LANLEBEX_FORMAT_TYPE_MINIS 1999", "fetch failed"), r.calls);
		assertTrue(r.error instanceof LanleBexManager.LanleBexErrorNoService);
	}
}
