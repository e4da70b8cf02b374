/*
 * Contract for the receiving stream and the listener it reports to; SstPlayerListener maps the
 * stream's callback names onto the manager's names, so one object can serve both.
 */
package jp.co.zaltelio.device;

import android.os.Handler;

import jp.co.zaltelio.sst.data.AudioFrame;

/**
 * The receiving stream: records, decodes and reports frames. sampleRate and channels of -1 take
 * the device defaults.
 */
public interface SstPlayer {

    interface Listener {
        void onProgress(float progress);

        void onEvent(SstPlayer.Event event);

        void onFrame(AudioFrame frame);
    }

    // The manager implements these names; the stream reports through Listener's.
    interface SstPlayerListener extends Listener {
        void onPlayerEvent(SstPlayer.SstPlayerEvent event);

        void setAudioInputLevel(float volume);

        @Override
        default void onEvent(SstPlayer.Event event) {
            onPlayerEvent(event);
        }

        @Override
        default void onProgress(float progress) {
            setAudioInputLevel(progress);
        }
    }

    class SstPlayerEvent extends Exception {
        public SstPlayerEvent(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Wraps a source error so it can travel as a player event, keeping the source's message and
     * the error itself as the cause.
     */
    class Event extends SstPlayerEvent {
        public Event(SstSource.SourceError error) {
            super(error.getMessage(), error);
        }
    }

    boolean start(Handler handler, int sampleRate, int channels);

    void stop();

    void setListener(SstPlayer.Listener listener);
}
