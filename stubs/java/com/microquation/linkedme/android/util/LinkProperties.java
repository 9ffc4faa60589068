// Stand-in for the LinkedME deep-link SDK: what a deep link carries to the activity it opens
// (its control parameters and whether the user is new), as a Parcelable extra.
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class LinkProperties implements Parcelable {
	private HashMap<String, String> controlParams = new HashMap<String, String>();
	private boolean lmNewUser;

	public LinkProperties() {
	}

	public LinkProperties addControlParameter(String key, String value) {
		controlParams.put(key, value);
		return this;
	}

	public void setLMNewUser(boolean newUser) {
		lmNewUser = newUser;
	}

	public HashMap<String, String> getControlParams() {
		return controlParams;
	}

	public boolean isLMNewUser() {
		return lmNewUser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(controlParams);
		dest.writeInt(lmNewUser ? 1 : 0);
	}

	public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
		@Override
		@SuppressWarnings("unchecked")
		public LinkProperties createFromParcel(Parcel in) {
			LinkProperties p = new LinkProperties();
			p.controlParams = (HashMap<String, String>) in.readSerializable();
			p.lmNewUser = in.readInt() != 0;
			return p;
		}

		@Override
		public LinkProperties[] newArray(int size) {
			return new LinkProperties[size];
		}
	};
}
