/*
 * Read-only detail for one action: trigger settings, display text, type, event id, parameter, URL
 * and images, on top of the status fields of BaseResponse. Every value except actionID is kept as
 * a string exactly as received, so active and the trigger fields must be interpreted by callers.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

import io.tangerine.beaconreceiver.android.sdk.data.Image;

import java.util.List;

/**
 * GetActionDetailsApp の応答
 */
public class GetActionDetailsAppResponse extends BaseResponse {
	private int actionID;
	private String name;
	private String triggerTiming;
	private String triggerDistance;
	private String triggerCondition;
	private String displayTitle;
	private String displayText;
	private String active;
	private String actionType;
	private String eventID;
	private String parameter;
	private String url;
	/**
	 * Each Image carries an order value, but nothing here sorts the list by it.
	 */
	private List<Image> images;

	public int getActionID() {
		return actionID;
	}

	public String getName() {
		return name;
	}

	public String getTriggerTiming() {
		return triggerTiming;
	}

	public String getTriggerDistance() {
		return triggerDistance;
	}

	public String getTriggerCondition() {
		return triggerCondition;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getActive() {
		return active;
	}

	public String getActionType() {
		return actionType;
	}

	public String getEventID() {
		return eventID;
	}

	public String getParameter() {
		return parameter;
	}

	public String getUrl() {
		return url;
	}

	public List<Image> getImages() {
		return images;
	}
}
