/*
 * Holds a type-1 frame (id bytes, payload and flag) and makes it Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so any change to one
 * must be mirrored in the other.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SstMatchingData implements Parcelable, AudioFrame {
	private final int type;
	private final int version;
	private final byte[] idBytes;
	private final byte[] payload;
	private String label;
	private boolean flag;
	
	public SstMatchingData(int type, int version, byte[] bytes, byte[] payload, boolean flag) { 
		this.type = type;
		this.version = version;
		this.idBytes = bytes;
		this.payload = payload;
		this.label = null;
		this.flag = flag;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String lookupLabel(long id) {
		// not implemented.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	SstMatchingData(Parcel in) {
		type = in.readInt();
		version = in.readInt();
		// readByteArray needs a destination of the written length, so 8 and 7 must match the
		// arrays given at construction; MatchingDataParser sizes them that way.
		idBytes = new byte[8];
		in.readByteArray(idBytes);
		payload = new byte[7];
		in.readByteArray(payload);

		boolean labelPresent = in.readInt() != 0;
		if (labelPresent) {
			label = in.readString();
		} else {
			label = null;
		}
		
		flag = in.readInt() == 0 ? false : true;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(version);
		dest.writeByteArray(idBytes);
		dest.writeByteArray(payload);
		// A 0/1 marker comes before the label, so a null label comes back as null.
		dest.writeInt(label != null ? 1 : 0);
		if (label != null) {
			dest.writeString(label);
		}
		dest.writeInt(flag ? 1 : 0);
	}

	public static final Parcelable.Creator CREATOR = new SstMatchingDataCreator();
}
