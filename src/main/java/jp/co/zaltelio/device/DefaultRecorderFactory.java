/*
 * Default factory that gives a new SstStream as the SstPlayer on every create call.
 */
package jp.co.zaltelio.device;

public class DefaultRecorderFactory implements RecorderFactory {
    @Override
    public SstPlayer create() {
        return new SstStream();
    }
}
