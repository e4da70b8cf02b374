/*
 * Holds one push message as nullable strings with bean getters and setters, which a JSON mapper
 * uses to store and restore it. Nothing is validated or converted here.
 */
package com.quanovo.libv2.model;

/**
 * プッシュ通知のメッセージ（JSON で保存・復元される）
 */
public class BasePushMessage {

	protected String pushid;
	protected String sound;
	protected String action;
	protected String uri;
	/**
	 * badge is kept as text like the other fields, so any numeric use has to parse it and handle
	 * null.
	 */
	protected String badge;
	protected String alert;

	public String getPushid() {
		return pushid;
	}

	public void setPushid(String pushid) {
		this.pushid = pushid;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}
}
