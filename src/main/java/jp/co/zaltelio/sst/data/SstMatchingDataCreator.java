/*
 * Parcelable creator that rebuilds SstMatchingData from a Parcel and allocates arrays of it during
 * unparcelling.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

class SstMatchingDataCreator implements Parcelable.Creator<SstMatchingData> {
	@Override
	public SstMatchingData createFromParcel(Parcel in) {
		return new SstMatchingData(in);
	}

	@Override
	public SstMatchingData[] newArray(int size) {
		return new SstMatchingData[size];
	}
}
