package com.daldavo.green.sms;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recipient as the send lists store it. Parcelable, so that ContactSelector can hand a list
 * of them back in its result intent.
 */
public class ContactData implements Parcelable {
	public String displayName;
	public String lastName;
	public String firstName;
	public String mobilePhone;
	public String nickName;

	public ContactData(String displayName, String lastName, String firstName, String mobilePhone, String nickName) {
		this.displayName = displayName;
		this.lastName = lastName;
		this.firstName = firstName;
		this.mobilePhone = mobilePhone;
		this.nickName = nickName;
	}

	private ContactData(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(displayName);
		dest.writeString(lastName);
		dest.writeString(firstName);
		dest.writeString(mobilePhone);
		dest.writeString(nickName);
	}

	public static final Parcelable.Creator<ContactData> CREATOR = new Parcelable.Creator<ContactData>() {
		public ContactData createFromParcel(Parcel in) {
			return new ContactData(in);
		}

		public ContactData[] newArray(int size) {
			return new ContactData[size];
		}
	};
}
