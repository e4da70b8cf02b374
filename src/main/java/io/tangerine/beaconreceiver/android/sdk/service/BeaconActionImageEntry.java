package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Easy implementation of valid beacon action information image information
 */
public class BeaconActionImageEntry implements Parcelable{
	/** Image ID */
	private int mImageId;
	/** File name */
	private String mFileName;
	/** Image order */
	private int mOrder;
	
	/** Default constructor */
	public BeaconActionImageEntry(){
		
	}
	
	/**
	 * Constructor for android.os.Parcelable.Creator
	 * @param in Parcel
	 */
	BeaconActionImageEntry(Parcel in){
		// Read order is image ID, file name, order, the same as writeToParcel. This constructor is
		// package-private because BeaconActionDetail calls it directly to read entries inline from
		// its own parcel.
		this.mImageId = in.readInt();
		this.mFileName = ParcelableUtils.readStringWithPresenceFlag(in);
		this.mOrder = in.readInt();
	}
	
	/**
	 * Getter for mImageId
	 * @return mImageId Image ID
	 */
	public int getImageId(){
		return this.mImageId;
	}
	/**
	 * Setter for mImageId
	 * @param imageId Image ID
	 */
	public void setImageId(int imageId){
		this.mImageId = imageId;
	}
	
	/**
	 * Getter for mFileName
	 * @return mFileName File name
	 */
	public String getFileName(){
		return this.mFileName;
	}
	/**
	 * Setter for mFileName
	 * @param fileName File name
	 */
	public void setFileName(String fileName){
		this.mFileName = fileName;
	}
	
	/**
	 * Getter for mOrder
	 * @return mOrder Image order
	 */
	public int getOrder(){
		return this.mOrder;
	}
	/**
	 * Setter for mOrder
	 * @param order Image order
	 */
	public void setOrder(int order){
		this.mOrder = order;
	}

	/**
	 * (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order also breaks BeaconActionDetail parcels, since they embed these
		// entries.
		dest.writeInt(this.mImageId);
		ParcelableUtils.writeStringWithPresenceFlag(dest, mFileName);
		dest.writeInt(this.mOrder);
	}
	
	/**
	 * JavaDoc for Parcelable.Creator
	 */
	public static final Creator<BeaconActionImageEntry> CREATOR = new Creator<BeaconActionImageEntry>() {
		public BeaconActionImageEntry createFromParcel(Parcel in) {
			return new BeaconActionImageEntry(in);
		}

		public BeaconActionImageEntry[] newArray(int size) {
			return new BeaconActionImageEntry[size];
		}
	};
}
