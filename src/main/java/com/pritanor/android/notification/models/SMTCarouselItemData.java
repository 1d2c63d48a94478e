/*
 * Holds one carousel entry of a notification: its title, message, image URL, deep link and local
 * media path. It carries them through a Parcel as five strings, so instances can travel inside
 * SMTNotificationData's carousel list.
 */
package com.pritanor.android.notification.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SMTCarouselItemData implements Parcelable {
    private String imgTitle;
    private String imgMsg;
    private String imgUrl;
    private String imgDeeplink;
    private String mMediaLocalPath;

    public SMTCarouselItemData() {
    }

    /**
     * Field order here must match writeToParcel exactly, because a Parcel has no field names.
     * Adding a field means adding it at the same position in both methods.
     */
    protected SMTCarouselItemData(Parcel in) {
        imgTitle = in.readString();
        imgMsg = in.readString();
        imgUrl = in.readString();
        imgDeeplink = in.readString();
        // Null strings survive the round trip as null, since writeString and readString keep null
        // distinct from an empty string.
        mMediaLocalPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imgTitle);
        dest.writeString(imgMsg);
        dest.writeString(imgUrl);
        dest.writeString(imgDeeplink);
        dest.writeString(mMediaLocalPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * SMTNotificationData's createTypedArrayList calls this to rebuild each carousel item.
     */
    public static final Creator<SMTCarouselItemData> CREATOR = new Creator<SMTCarouselItemData>() {
        @Override
        public SMTCarouselItemData createFromParcel(Parcel in) {
            return new SMTCarouselItemData(in);
        }

        @Override
        public SMTCarouselItemData[] newArray(int size) {
            return new SMTCarouselItemData[size];
        }
    };

    public String getImgTitle() {
        return imgTitle;
    }

    public void setImgTitle(String imgTitle) {
        this.imgTitle = imgTitle;
    }

    public String getImgMsg() {
        return imgMsg;
    }

    public void setImgMsg(String imgMsg) {
        this.imgMsg = imgMsg;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgDeeplink() {
        return imgDeeplink;
    }

    public void setImgDeeplink(String imgDeeplink) {
        this.imgDeeplink = imgDeeplink;
    }

    /**
     * The getter keeps the field's m prefix, so Kotlin callers see it as the property
     * mMediaLocalPath.
     */
    public String getMMediaLocalPath() {
        return mMediaLocalPath;
    }

    public void setMMediaLocalPath(String mMediaLocalPath) {
        this.mMediaLocalPath = mMediaLocalPath;
    }
}
