/*
 * Holds one notification action button's name and deep link, and carries them through a Parcel by
 * writing and reading the two strings in the same order.
 */
package com.pritanor.android.notification.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SMTActionButtonData implements Parcelable {
    private String actionName;
    private String actionDeeplink;

    public SMTActionButtonData() {
    }

    /**
     * Reads in the order writeToParcel writes. Swapping either pair would put the name in the deep
     * link and the deep link in the name.
     */
    protected SMTActionButtonData(Parcel in) {
        actionName = in.readString();
        actionDeeplink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionName);
        dest.writeString(actionDeeplink);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<SMTActionButtonData> CREATOR = new Creator<SMTActionButtonData>() {
        @Override
        public SMTActionButtonData createFromParcel(Parcel in) {
            return new SMTActionButtonData(in);
        }

        @Override
        public SMTActionButtonData[] newArray(int size) {
            return new SMTActionButtonData[size];
        }
    };

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionDeeplink() {
        return actionDeeplink;
    }

    public void setActionDeeplink(String actionDeeplink) {
        this.actionDeeplink = actionDeeplink;
    }
}
