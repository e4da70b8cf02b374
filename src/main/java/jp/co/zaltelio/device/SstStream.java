/*
 * Drives an SstSource for playback. start moves the state from stop to play, keeps the handler and
 * opens a source through the params factory; stop reverses this and releases the source. Source
 * callbacks come back here: progress passes straight through, errors are wrapped in events, and
 * byte buffers are hex-logged, parsed into AudioFrames and delivered only while the state is play.
 */
package jp.co.zaltelio.device;

import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.zaltelio.sst.data.AudioFrame;
import jp.co.zaltelio.sst.data.MatchingDataParser;
import jp.co.zaltelio.util.DebugLog;

/**
 * Runs an {@link SstSource} and forwards its progress, errors and parsed
 * audio frames to the registered player listener.
 */
public class SstStream implements SstSource.Listener, SstPlayer {

    private int state = STATE_STOP;
    private static final int STATE_STOP = 0;
    private static final int STATE_PLAY = 1;

    private Handler handler;
    private SstPlayer.Listener listener;
    private ParamsProvider factory = new DefaultParamsProvider();
    private SstSource source;
    // -1 leaves the source's own mode untouched
    private int mode = -1;

    /**
     * The listener and any chosen mode are applied before start, so the source is already
     * configured when it begins running. The boolean it returns is the source's own start result.
     */
    private boolean openSource(int sampleRate, int channels) {
        source = factory.createParams(sampleRate, channels);
        source.setListener(this);
        if(mode != -1) {
            source.setMode(mode);
        }
        return source.start(handler);
    }

    /**
     * The null check and reset let release run more than once without touching a released source.
     */
    private void release() {
        if(source != null) {
            source.release();
            source = null;
        }
    }

    @Override
    public synchronized void stop() {
        if(state == STATE_STOP) {
            return;
        }
        // Switching state first means any bytes arriving during teardown are dropped by the check
        // in onBytes.
        state = STATE_STOP;
        release();
        handler = null;
    }

    @Override
    public void onProgress(float progress) {
        if(listener != null) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onError(SstSource.SourceError error) {
        if(listener != null) {
            listener.onEvent(new SstPlayer.Event(error));
        }
    }

    @Override
    public void setListener(SstPlayer.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onBytes(byte[] bytes) {
        if( state != STATE_PLAY ) return;
        DebugLog.log("onGetSstAudioBytes ", hexDump(bytes));
        AudioFrame frame;
        try {
            frame = MatchingDataParser.parse(bytes);
        } catch (MatchingDataParser.DataFormatException e) {
            return;
        }
        if(listener != null) {
            listener.onFrame(frame);
        }
    }

    @Override
    public synchronized boolean start(Handler h, int sampleRate, int channels) {
        if(state != STATE_STOP) {
            return false;
        }
        // The state is set to play before opening, so on failure stop passes its early-return
        // check and clears the source and handler.
        state = STATE_PLAY;
        handler = h;
        if (openSource(sampleRate, channels)) {
            return true;
        }
        stop();
        return false;
    }

    String hexDump(byte[] bytes) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xff prints a negative byte such as -1 as "ff " instead of a
            // sign-extended value; every byte, the last included, is followed by a space.
            pw.printf("%02x ", bytes[i] & 0x00ff);
        }
        return sw.toString();
    }
}
