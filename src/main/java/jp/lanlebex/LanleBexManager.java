/*
 * Public face of the sound-code recognition SDK: an abstract manager together with its states, the
 * format types of received codes, the listener that receives every result and the error classes
 * passed to it. Manual updating of the service information is a separate operation with its own
 * cancel call and its own two listener methods for completion and failure.
 */
package jp.lanlebex;

import jp.co.zaltelio.device.SstPlayer;

// 音声コード認識の公開API
public abstract class LanleBexManager {

    /**
     * Overall state, reported through onChangeState and readable through getState.
     */
    public enum LanleBexState {
        STATE_STOPPED,
        STATE_INITIALIZING,
        STATE_RECORDING,
        STATE_FETCHING
    }

    /**
     * Format of a received code, passed along with its service id to the listener's service
     * callbacks.
     */
    public enum LanleBexFormatType {
        LANLEBEX_FORMAT_TYPE_MINIS,
        LANLEBEX_FORMAT_TYPE_PRO,
        LANLEBEX_FORMAT_TYPE_MINIS_POINT,
        LANLEBEX_FORMAT_TYPE_NANO,
        LANLEBEX_FORMAT_TYPE_UNKNOWN
    }

    public interface LanleBexManagerListener {
        void onChangeState(LanleBexState state);

        boolean canAcceptService(LanleBexFormatType formatType, int serviceId);

        void onNotAcceptService(LanleBexFormatType formatType, int serviceId);

        void onAcceptService(LanleBexFormatType formatType, int serviceId);

        void onEndFetching(LanleBexFormatType formatType, int serviceId, String url, String tag);

        void onFailToInitialize(LanleBexError error);

        void onErrorAudio(LanleBexError error);

        void onErrorFetching(LanleBexFormatType formatType, int serviceId, LanleBexError error);

        void onEndUpdateServiceInfoManually();

        void onErrorUpdateServiceInfoManually(LanleBexError error);
    }

    /**
     * Root of the errors given to the listener; the subclasses tell failures apart, and some keep
     * the underlying cause.
     */
    public static class LanleBexError extends Exception {
        public LanleBexError(String message) {
            super(message);
        }

        public LanleBexError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorNoService extends LanleBexError {
        public LanleBexErrorNoService(String message) {
            super(message);
        }
    }

    public static class LanleBexErrorServiceNotAvailable extends LanleBexError {
        public LanleBexErrorServiceNotAvailable(String message) {
            super(message);
        }
    }

    public static class LanleBexErrorInvalidServiceInfoParameter extends LanleBexError {
        public LanleBexErrorInvalidServiceInfoParameter(String message) {
            super(message);
        }
    }

    public static class LanleBexErrorCannotConnectToServer extends LanleBexError {
        public LanleBexErrorCannotConnectToServer(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorInvalidData extends LanleBexError {
        public LanleBexErrorInvalidData(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorInternalError extends LanleBexError {
        public LanleBexErrorInternalError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorCannotOpenAudio extends LanleBexError {
        public LanleBexErrorCannotOpenAudio(String message) {
            super(message);
        }
    }

    public static class LanleBexErrorUnknown extends LanleBexError {
        /**
         * Keeps the player event as its cause, so a SourceError wrapped by SstPlayer.Event is
         * reached through two getCause calls.
         */
        public LanleBexErrorUnknown(String message, SstPlayer.SstPlayerEvent cause) {
            super(message, cause);
        }
    }

    public static class LanleBexErrorUnsupportedFormat extends LanleBexError {
        public LanleBexErrorUnsupportedFormat(String message) {
            super(message);
        }
    }

    public abstract boolean canDeleteAllSettings();

    public abstract boolean canDeleteServiceInfoCaches();

    public abstract boolean canUpdateServiceInfoManually();

    public abstract void cancelUpdateServiceInfoManually();

    public abstract boolean deleteAllSettings();

    public abstract boolean deleteServiceInfoCaches();

    public abstract float getAudioInputLevel();

    public abstract LanleBexManagerListener getListener();

    public abstract LanleBexState getState();

    public abstract void prepare();

    public abstract void setListener(LanleBexManagerListener listener);

    public abstract boolean start();

    public abstract void stop();

    public abstract String getVersion();

    public abstract boolean updateServiceInfoManually();
}
