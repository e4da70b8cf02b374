/*
 * Image entry of an action detail, holding an id, a file name and an order value, all exposed
 * through getters only.
 */
package io.tangerine.beaconreceiver.android.sdk.data;

/**
 * アクション詳細の画像情報
 */
public class Image {
	private int imageID;
	private String filename;
	private int order;

	public int getImageID() {
		return imageID;
	}

	public String getFilename() {
		return filename;
	}

	public int getOrder() {
		return order;
	}
}
