/*
 * Turns image bytes and their content type into a Bitmap, reporting any failure as IOException.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 画像データから Bitmap を作る
 */
public interface BitmapCreator {
	Bitmap create(String contentType, byte[] data) throws IOException;
}
