/*
 * Makes an SstSource configured for a given sample rate and channel count.
 */
package jp.co.zaltelio.device;

public interface ParamsProvider {
    SstSource createParams(int sampleRate, int channels);
}
