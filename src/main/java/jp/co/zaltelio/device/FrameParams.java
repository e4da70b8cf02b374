/*
 * Records 16-bit mono PCM on a worker thread, measures each buffer's peak and decodes it with an
 * SstDemodulator, then posts the level, any message or a read error to the Handler given to start.
 * The running flag links the worker loop, the queued callbacks and release; clearing it ends both.
 */
package jp.co.zaltelio.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Records 16-bit mono PCM from the microphone with AudioRecord on its own thread, and hands each
 * buffer to the demodulator. Level and decoded messages are posted to the Handler given to start.
 */
public class FrameParams implements SstSource {

    private int sampleRate = 44100;
    private int mode = MediaRecorder.AudioSource.MIC;
    /**
     * Volatile because it is set from the caller's thread and read inside runnables on the
     * Handler's thread.
     */
    private volatile SstSource.Listener listener;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean running = false;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setListener(SstSource.Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start(final Handler handler) {
        // A negative result is an error code for an unsupported rate or format, so start fails
        // before any recorder is created.
        final int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            return false;
        }
        try {
            // The recorder gets twice the minimum while each read takes only the minimum, which
            // leaves the recorder room while a buffer is decoded.
            record = new AudioRecord(mode, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
            // A bad configuration can leave the recorder uninitialized without throwing, so the
            // state is checked here.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                release();
                return false;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException (no RECORD_AUDIO)
            release();
            return false;
        }
        running = true;
        // The worker reads through this local because release sets the field to null.
        final AudioRecord rec = record;
        thread = new Thread(new Runnable() {
            public void run() {
                SstDemodulator demodulator = new SstDemodulator();
                byte[] buffer = new byte[size];
                float lastLevel = -1;
                while (running) {
                    final int length = rec.read(buffer, 0, buffer.length);
                    // A negative count is an AudioRecord error code; it is reported once and then
                    // the thread ends.
                    if (length < 0) {
                        post(handler, null, -1, new SourceError("AudioRecord read error " + length));
                        break;
                    }
                    float level = level(buffer, length);
                    byte[] message = demodulator.decode(buffer, length);
                    // Posting only on a message or a changed level avoids one callback per buffer
                    // during steady silence.
                    if (message != null || level != lastLevel) {
                        post(handler, message, level, null);
                        lastLevel = level;
                    }
                }
            }
        });
        thread.start();
        return true;
    }

    private void post(Handler handler, final byte[] message, final float level, final SourceError error) {
        handler.post(new Runnable() {
            public void run() {
                SstSource.Listener l = listener;
                // Checked on the Handler's thread, so callbacks queued before release are dropped.
                if (!running || l == null) {
                    return;
                }
                if (error != null) {
                    l.onError(error);
                    return;
                }
                l.onProgress(level);
                if (message != null) {
                    l.onBytes(message);
                }
            }
        });
    }

    // Peak of the little-endian 16-bit samples, 0 to 1.
    static float level(byte[] buffer, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            // The sign comes from the short cast: bytes 0x00, 0x80 give -32768, so the level is
            // 1.0. An odd trailing byte is ignored.
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak / 32768f;
    }

    @Override
    public void release() {
        // Cleared first so the loop exits; stop unblocks a waiting read, and the join gives the
        // thread up to one second.
        running = false;
        if (record != null) {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            if (thread != null) {
                try {
                    thread.join(1000);
                } catch (InterruptedException ignored) {
                }
                thread = null;
            }
            record.release();
            record = null;
        }
    }
}
