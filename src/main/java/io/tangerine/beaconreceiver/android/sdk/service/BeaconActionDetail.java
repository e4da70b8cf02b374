package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Easy implementation of beacon action information classes
 */
public class BeaconActionDetail extends BeaconAction{
	/** Title to display */
	private String mDisplayTitle;
	/** Text to display */
	private String mDisplayText;
	/** Release stop flag */
	private String mActive;
	/** Action type */
	private String mActionType;
	/** Event ID */
	private String mEventId;
	/** Action parameter */
	private String mParameter;
	/** URL */
	private String mUrl;
	/** Image associated with the action information */
	private BeaconActionImageEntry[] mImageEntries;
	
	/** Default constructor */
	public BeaconActionDetail(){
		super();
	}
	
	/**
	 * Constructor for android.os.Parcelable.Creator
	 * @param in Parcel
	 */
	private BeaconActionDetail(Parcel in){
		// Base fields come first in the parcel, so super(in) must run before any field of this
		// class is read.
		super(in);
		this.mDisplayTitle = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mDisplayText = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mActive = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mActionType = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mEventId = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mParameter = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mUrl = ParcelableUtils.readStringWithPresenceFlag(in);
		// A negative count stands for a null array, while zero gives an empty one, so null and
		// empty survive parceling as different values.
		int size = in.readInt();
		if(size < 0){
			this.mImageEntries = null;
		}else{
			this.mImageEntries = new BeaconActionImageEntry[size];
			for(int i = 0; i < size; i++){
				// Entries are read inline through their constructor, mirroring writeToParcel,
				// which writes each one without any class tag.
				this.mImageEntries[i] = new BeaconActionImageEntry(in);
			}
		}
	}
	
	/**
	 * Getter for mDisplayTitle
	 * @return mDisplayTitle Title to display
	 */
	public String getDisplayTitle() {
		return mDisplayTitle;
	}
	/**
	 * Setter for mDisplayTitle
	 * @param title Title to display
	 */
	public void setDisplayTitle(String title) {
		this.mDisplayTitle = title;
	}
	
	/**
	 * Getter for mDisplayText
	 * @return mDisplayText Text to display
	 */
	public String getDisplayText() {
		return mDisplayText;
	}
	/**
	 * Setter for mDisplayText
	 * @param text Text to display
	 */
	public void setDisplayText(String text) {
		this.mDisplayText = text;
	}
	
	/**
	 * Getter for mActive
	 * @return mActive Release stop flag
	 */
	public String getActive() {
		return mActive;
	}
	/**
	 * Setter for mActive
	 * @param active Release stop flag
	 */
	public void setActive(String active) {
		this.mActive = active;
	}
	
	/**
	 * Getter for mActionType
	 * @return mActionType Action type
	 */
	@Override
	public String getActionType() {
		return mActionType;
	}
	/**
	 * Setter for mActionType
	 * @param actionType Action type
	 */
	public void setActionType(String actionType) {
		this.mActionType = actionType;
	}
	
	/**
	 * Getter for mEventId
	 * @return mEventId Event ID
	 */
	public String getEventId() {
		return mEventId;
	}
	/**
	 * Setter for mEventId
	 * @param eventId Event ID
	 */
	public void setEventId(String eventId) {
		this.mEventId = eventId;
	}
	
	/**
	 * Getter for mParameter
	 * @return mParameter Action parameter
	 */
	public String getParameter() {
		return mParameter;
	}
	/**
	 * Setter for mParameter
	 * @param parameter Action parameter
	 */
	public void setParameter(String parameter) {
		this.mParameter = parameter;
	}
	
	/**
	 * Getter for URL
	 * @return Action URL
	 */
	public String getUrl(){
		return this.mUrl;
	}
	/**
	 * Setter for URL
	 * @param url Action URL
	 */
	public void setUrl(String url){
		this.mUrl = url;
	}

	/**
	 * Getter for mImageEntries
	 * @return mImageEntries Image associated with the action information
	 */
	public BeaconActionImageEntry[] getImageEntries(){
		return this.mImageEntries;
	}
	/**
	 * Setter for mImageEntries
	 * @param imageEntries Image associated with the action information
	 */
	public void setImageEntries(BeaconActionImageEntry[] imageEntries){
		this.mImageEntries = imageEntries;
	}
	
	/**
	 * (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the read order of the Parcel constructor: base fields, seven strings, then
		// the image count and the entries.
		super.writeToParcel(dest, flags);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mDisplayTitle);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mDisplayText);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mActive);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mActionType);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mEventId);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mParameter);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mUrl);
		if(this.mImageEntries == null){
			// -1 marks a null array; the reader turns any negative count back into null.
			dest.writeInt(-1);
		}else{
			int size = this.mImageEntries.length;
			dest.writeInt(size);
			for(int i = 0; i < size; i++){
				BeaconActionImageEntry in = this.mImageEntries[i];
				// Every element must be non-null, since each one is written by calling its own
				// writeToParcel.
				in.writeToParcel(dest, flags);
			}
		}
	}
	
	/**
	 * JavaDoc for Parcelable.Creator
	 */
	public static final Parcelable.Creator<BeaconActionDetail> CREATOR = new Parcelable.Creator<BeaconActionDetail>() {
		// A parcel written by this class must be read through this creator; BeaconAction.CREATOR
		// would stop after the base fields and leave the rest unread.
		public BeaconActionDetail createFromParcel(Parcel in) {
			return new BeaconActionDetail(in);
		}

		public BeaconActionDetail[] newArray(int size) {
			return new BeaconActionDetail[size];
		}
	};

}
