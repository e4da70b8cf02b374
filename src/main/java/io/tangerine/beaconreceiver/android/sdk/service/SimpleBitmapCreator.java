/*
 * Decodes image bytes with BitmapFactory and turns both missing data and an undecodable image into
 * IOException, so callers handle one failure type.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * BitmapFactory で画像データをデコードする既定の BitmapCreator
 */
public class SimpleBitmapCreator implements BitmapCreator {
	@Override
	public Bitmap create(String contentType, byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("No image data.");
		}
		// contentType plays no part in decoding; BitmapFactory reads the format from the bytes and
		// returns null when it cannot decode them.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new IOException("Failed to decode the image (" + contentType + ").");
		}
		return bitmap;
	}
}
