/*
 * Contract between an audio source and its listener: once start returns true, level updates,
 * decoded messages and errors arrive on the given Handler until release.
 */
package jp.co.zaltelio.device;

import android.os.Handler;

// 音声の入力元。録音して読み取ったメッセージのバイト列を返す。コールバックは start に渡した Handler 上で呼ぶ
public interface SstSource {

    interface Listener {
        // Input level, 0 to 1.
        void onProgress(float progress);

        void onError(SstSource.SourceError error);

        // One decoded message.
        void onBytes(byte[] bytes);
    }

    class SourceError extends Exception {
        public SourceError(String message) {
            super(message);
        }
    }

    void setListener(SstSource.Listener listener);

    // The audio source (MediaRecorder.AudioSource) to record from.
    void setMode(int mode);

    boolean start(Handler handler);

    void release();
}
