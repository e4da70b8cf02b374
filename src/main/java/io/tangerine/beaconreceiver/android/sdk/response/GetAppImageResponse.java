/*
 * Image response with a settable content type and raw bytes. setImageData and getImageData share
 * the array itself, so later changes to it show through.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * GetAppImage の応答。成功時は HTTP 応答の本体と Content-Type を持つ
 */
public class GetAppImageResponse extends BaseResponse {
	private String contentType;
	private byte[] imageData;

	public GetAppImageResponse() {
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
}
