/*
 * Supplies the SstPlayer used for receiving; a different factory swaps the stream.
 */
package jp.co.zaltelio.device;

public interface RecorderFactory {
    SstPlayer create();
}
