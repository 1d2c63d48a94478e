/*
 * Carries a trid, a deep link and a payload string through a Parcel. Only the trid can be read
 * back.
 */
package com.pritanor.android.notification.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tray notification that a click or dismiss broadcast is about.
 */
public class NotificationPayload implements Parcelable {
    /**
     * All fields are final, so an instance never changes after construction.
     */
    private final String trid;
    private final String deeplink;
    private final String payload;

    public NotificationPayload(String trid, String deeplink, String payload) {
        this.trid = trid;
        this.deeplink = deeplink;
        this.payload = payload;
    }

    protected NotificationPayload(Parcel in) {
        // Java evaluates the three arguments left to right, so they are read in the order
        // writeToParcel writes them: trid, deeplink, payload.
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trid);
        dest.writeString(deeplink);
        dest.writeString(payload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances, such as the one InboxActivityTest puts under the notificationParcel
     * extra with only a trid set.
     */
    public static final Creator<NotificationPayload> CREATOR = new Creator<NotificationPayload>() {
        @Override
        public NotificationPayload createFromParcel(Parcel in) {
            return new NotificationPayload(in);
        }

        @Override
        public NotificationPayload[] newArray(int size) {
            return new NotificationPayload[size];
        }
    };

    public String getTrid() {
        return trid;
    }
}
