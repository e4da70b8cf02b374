package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Easy implementation of beacon action information classes
 */
public class BeaconAction implements Parcelable{
	/** Setting name */
	private String mName;
	/** Action ID */
	private int mActionId;
	/** Trigger Timing */
	private BeaconAreaEventType mTriggerTiming;
	/** Trigger Distance */
	private BeaconProximity mTriggerDistance;
	/** Action detail hash */
	private String mActionDetailHash;
	/** Trigger condition(JSON format) */
	private String mTriggerCondition;
	
	/**
	 * Default constructor
	 */
	public BeaconAction(){
	}
	
	@SuppressWarnings("javadoc")
	public BeaconAction(
		String name,
		int actionId,
		BeaconAreaEventType triggerTiming,
		BeaconProximity triggerDistance,
		String actionDetailHash,
		String triggerCondition){
		this.mName = name;
		this.mActionId = actionId;
		this.mTriggerTiming = triggerTiming;
		this.mTriggerDistance = triggerDistance;
		this.mActionDetailHash = actionDetailHash;
		this.mTriggerCondition = triggerCondition;
	}
	
	/**
	 * Constructor for android.os.Parcelable.Creator
	 * @param in Parcel
	 */
	BeaconAction(Parcel in){
		// Fields are read in exactly the order writeToParcel writes them: name, action ID, timing,
		// distance, detail hash, condition. Adding or moving a field means changing both methods
		// together, because BeaconActionDetail reads its own fields right after these. This
		// constructor is package-private so that subclass can chain to it.
		this.mName = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mActionId = in.readInt();
		this.mTriggerTiming = ParcelableUtils.readEnumWithPresenceFlag(in, BeaconAreaEventType.class);
		this.mTriggerDistance = ParcelableUtils.readEnumWithPresenceFlag(in, BeaconProximity.class);
		this.mActionDetailHash = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mTriggerCondition = ParcelableUtils.readStringWithPresenceFlag(in);
	}
	
	/**
	 * Getter for name
	 * @return name
	 */
	public String getName() {
		return mName;
	}
	/**
	 * Setter for name
	 * @param name Name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}
	
	/**
	 * Getter for ActionId
	 * @return ActionId
	 */
	public int getActionId() {
		return mActionId;
	}
	/**
	 * Setter for ActionId
	 * @param actionId ActionId
	 */
	public void setActionId(int actionId) {
		this.mActionId = actionId;
	}
	
	/**
	 * Getter for triggerTiming
	 * @return triggerTiming
	 */
	public BeaconAreaEventType getTriggerTiming() {
		return mTriggerTiming;
	}
	/**
	 * Setter for triggerTiming
	 * @param triggerTiming triggerTiming to set
	 */
	public void setTriggerTiming(BeaconAreaEventType triggerTiming) {
		this.mTriggerTiming = triggerTiming;
	}
	/**
	 * Setter for triggerTiming
	 * @param triggerTiming triggerTiming to set
	 */
	public void setTriggerTiming(String triggerTiming) {
		// An unknown or null name leaves the timing null instead of throwing, since valueOf fails
		// with IllegalArgumentException or NullPointerException and both are caught. The match is
		// exact and case-sensitive, so a value such as AREA_IN must be given as written in the
		// enum.
		BeaconAreaEventType eventType = null;
		try {
			eventType = BeaconAreaEventType.valueOf(triggerTiming);
		} catch (RuntimeException e) {
			// NOP
		}
		this.mTriggerTiming = eventType;
	}
	
	/**
	 * Getter for triggerDistance
	 * @return triggerDistance
	 */
	public BeaconProximity getTriggerDistance() {
		return mTriggerDistance;
	}
	/**
	 * Setter for triggerDistance
	 * @param triggerDistance triggerDistance to set
	 */
	public void setTriggerDistance(BeaconProximity triggerDistance) {
		this.mTriggerDistance = triggerDistance;
	}
	/**
	 * Setter for triggerDistance
	 * @param triggerDistance triggerDistance to set
	 */
	public void setTriggerDistance(String triggerDistance) {
		// Same rule as setTriggerTiming: anything that is not an exact BeaconProximity constant
		// name, including null, stores null.
		BeaconProximity eventType = null;
		try {
			eventType = BeaconProximity.valueOf(triggerDistance);
		} catch (RuntimeException e) {
			// NOP
		}
		this.mTriggerDistance = eventType;
	}
	
	/**
	 * Getter for actionDetailHash
	 * @return actionDetailHash
	 */
	public String getActionDetailHash() {
		return mActionDetailHash;
	}
	/**
	 * Setter for actionDetailHash
	 * @param actionDetailHash actionDetailHash to set
	 */
	public void setActionDetailHash(String actionDetailHash) {
		this.mActionDetailHash = actionDetailHash;
	}
	
	/**
	 * Getter for triggerCondition
	 * @return triggerCondition(JSON format)
	 */
	public String getTriggerCondition(){
		return this.mTriggerCondition;
	}
	/**
	 * Setter for triggerCondition
	 * @param triggerCondition triggerCondition(JSON format)
	 */
	public void setTriggerCondition(String triggerCondition){
		this.mTriggerCondition = triggerCondition;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the layout the Parcel constructor reads back; keep the two in step.
		ParcelableUtils.writeStringWithPresenceFlag(dest, mName);
		dest.writeInt(mActionId);
		ParcelableUtils.writeEnumWithPresenceFlag(dest, mTriggerTiming);
		ParcelableUtils.writeEnumWithPresenceFlag(dest, mTriggerDistance);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mActionDetailHash);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mTriggerCondition);
	}

	/**
	 * JavaDoc for Parcelable.Creator
	 */
	public static final Creator<BeaconAction> CREATOR = new Creator<BeaconAction>() {
		public BeaconAction createFromParcel(Parcel in) {
			return new BeaconAction(in);
		}

		public BeaconAction[] newArray(int size) {
			return new BeaconAction[size];
		}
	};
	
	/**
	 * Getter for ActionType
	 * @return ActionType (always "EVENT")
	 */
	public String getActionType() {
		// Fixed value for this base class; BeaconActionDetail overrides it with its stored action
		// type.
		return "EVENT";
	}
}
