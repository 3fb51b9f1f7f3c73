// Stand-in for Google Play services Cast: CastDevice. The stand-in device keeps its own state for
// Cast.CastApi and RemoteMediaPlayer: its volume, the running receiver app and the message
// channels registered on it. It travels in a route's extras like the real one.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class CastDevice implements Parcelable {
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

	private final String m_FriendlyName;
	double m_Volume = 0.5;
	String m_ApplicationId;
	final HashMap<String, Cast.MessageReceivedCallback> m_Channels = new HashMap<String, Cast.MessageReceivedCallback>();

	public CastDevice(String friendlyName) {
		m_FriendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return m_FriendlyName;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		// A null bundle throws here; the library returns null for it.
		extras.setClassLoader(CastDevice.class.getClassLoader());
		return (CastDevice) extras.getParcelable(EXTRA_CAST_DEVICE);
	}

	public void putInBundle(Bundle bundle) {
		bundle.putParcelable(EXTRA_CAST_DEVICE, this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_FriendlyName);
	}

	public static final Parcelable.Creator<CastDevice> CREATOR = new Parcelable.Creator<CastDevice>() {
		@Override
		public CastDevice createFromParcel(Parcel source) {
			return new CastDevice(source.readString());
		}

		@Override
		public CastDevice[] newArray(int size) {
			return new CastDevice[size];
		}
	};
}
