/*
 * Common parent of every response type here, carrying the status string and its message; unlike
 * most subclass fields, these two have setters.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * サーバ応答の共通部分 (status, statusMessage)
 */
public class BaseResponse {
	private String status;
	private String statusMessage;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
