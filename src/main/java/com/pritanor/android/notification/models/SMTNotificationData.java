/*
 * Holds one notification record: its trid, raw payload, status, texts, media, carousel and
 * action-button lists, inbox and download flags, scheduling fields and an int notification id.
 * writeToParcel and the Parcel constructor move all nineteen fields in one fixed order. The two
 * nested lists delegate to SMTCarouselItemData and SMTActionButtonData, whose CREATORs rebuild
 * their elements.
 */
package com.pritanor.android.notification.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SMTNotificationData implements Parcelable {
    private String mTrid;
    private String mPayload;
    private String mStatus;
    private String mTitle;
    private String mMessage;
    private String mPublishedTimeStamp;
    private String mDeepLinkPath;
    private String mNotificationType;
    private String mMediaUrl;
    private String mMediaLocalPath;
    /**
     * Either list may be null, because nothing sets a default. A null list is written and read
     * back as null, not as an empty list.
     */
    private ArrayList<SMTCarouselItemData> mCarouselList;
    private ArrayList<SMTActionButtonData> mActionButtonList;
    /**
     * The default constructor leaves both flags false and notificationId at 0.
     */
    private boolean mIsForInbox;
    private boolean mIsDownloadInProgress;
    private String mScheduledDate;
    private String mScheduledPNStatus;
    private String mTtl;
    private String mCollapse;
    private int notificationId;

    public SMTNotificationData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each field must stay at the same position
     * in both methods, or every value after the first mismatch lands in the wrong field.
     */
    protected SMTNotificationData(Parcel in) {
        mTrid = in.readString();
        mPayload = in.readString();
        mStatus = in.readString();
        mTitle = in.readString();
        mMessage = in.readString();
        mPublishedTimeStamp = in.readString();
        mDeepLinkPath = in.readString();
        mNotificationType = in.readString();
        mMediaUrl = in.readString();
        mMediaLocalPath = in.readString();
        // createTypedArrayList returns null when writeTypedList was given null. Otherwise it
        // returns an ArrayList of the same length, with each element built by the item class's
        // CREATOR.
        mCarouselList = in.createTypedArrayList(SMTCarouselItemData.CREATOR);
        mActionButtonList = in.createTypedArrayList(SMTActionButtonData.CREATOR);
        // Each boolean travels as one byte, written as 1 for true and 0 for false. Any non-zero
        // byte reads back as true.
        mIsForInbox = in.readByte() != 0;
        mIsDownloadInProgress = in.readByte() != 0;
        mScheduledDate = in.readString();
        mScheduledPNStatus = in.readString();
        mTtl = in.readString();
        mCollapse = in.readString();
        // The only int in the sequence, read last because it is written last.
        notificationId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTrid);
        dest.writeString(mPayload);
        dest.writeString(mStatus);
        dest.writeString(mTitle);
        dest.writeString(mMessage);
        dest.writeString(mPublishedTimeStamp);
        dest.writeString(mDeepLinkPath);
        dest.writeString(mNotificationType);
        dest.writeString(mMediaUrl);
        dest.writeString(mMediaLocalPath);
        // writeTypedList writes the length and then each element through that element's own
        // writeToParcel. A carousel of three items therefore adds three nested writes.
        dest.writeTypedList(mCarouselList);
        dest.writeTypedList(mActionButtonList);
        dest.writeByte((byte) (mIsForInbox ? 1 : 0));
        dest.writeByte((byte) (mIsDownloadInProgress ? 1 : 0));
        dest.writeString(mScheduledDate);
        dest.writeString(mScheduledPNStatus);
        dest.writeString(mTtl);
        dest.writeString(mCollapse);
        dest.writeInt(notificationId);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * The framework calls createFromParcel to rebuild an instance, and newArray when it needs a
     * typed array of them.
     */
    public static final Creator<SMTNotificationData> CREATOR = new Creator<SMTNotificationData>() {
        @Override
        public SMTNotificationData createFromParcel(Parcel in) {
            return new SMTNotificationData(in);
        }

        @Override
        public SMTNotificationData[] newArray(int size) {
            return new SMTNotificationData[size];
        }
    };

    /**
     * The getters and setters keep the m prefix, so Kotlin code sees properties such as mTrid and
     * mStatus. Setters store the given references, lists included, without copying them.
     */
    public String getMTrid() {
        return mTrid;
    }

    public void setMTrid(String mTrid) {
        this.mTrid = mTrid;
    }

    public String getMPayload() {
        return mPayload;
    }

    public void setMPayload(String mPayload) {
        this.mPayload = mPayload;
    }

    public String getMStatus() {
        return mStatus;
    }

    public void setMStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getMTitle() {
        return mTitle;
    }

    public void setMTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getMMessage() {
        return mMessage;
    }

    public void setMMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getMPublishedTimeStamp() {
        return mPublishedTimeStamp;
    }

    public void setMPublishedTimeStamp(String mPublishedTimeStamp) {
        this.mPublishedTimeStamp = mPublishedTimeStamp;
    }

    public String getMDeepLinkPath() {
        return mDeepLinkPath;
    }

    public void setMDeepLinkPath(String mDeepLinkPath) {
        this.mDeepLinkPath = mDeepLinkPath;
    }

    public String getMNotificationType() {
        return mNotificationType;
    }

    public void setMNotificationType(String mNotificationType) {
        this.mNotificationType = mNotificationType;
    }

    public String getMMediaUrl() {
        return mMediaUrl;
    }

    public void setMMediaUrl(String mMediaUrl) {
        this.mMediaUrl = mMediaUrl;
    }

    public String getMMediaLocalPath() {
        return mMediaLocalPath;
    }

    public void setMMediaLocalPath(String mMediaLocalPath) {
        this.mMediaLocalPath = mMediaLocalPath;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this object and in anything
     * parcelled from it afterwards.
     */
    public ArrayList<SMTCarouselItemData> getMCarouselList() {
        return mCarouselList;
    }

    public void setMCarouselList(ArrayList<SMTCarouselItemData> mCarouselList) {
        this.mCarouselList = mCarouselList;
    }

    public ArrayList<SMTActionButtonData> getMActionButtonList() {
        return mActionButtonList;
    }

    public void setMActionButtonList(ArrayList<SMTActionButtonData> mActionButtonList) {
        this.mActionButtonList = mActionButtonList;
    }

    /**
     * Named get rather than is, so Kotlin sees the property mIsForInbox.
     */
    public boolean getMIsForInbox() {
        return mIsForInbox;
    }

    public void setMIsForInbox(boolean mIsForInbox) {
        this.mIsForInbox = mIsForInbox;
    }

    public boolean getMIsDownloadInProgress() {
        return mIsDownloadInProgress;
    }

    public void setMIsDownloadInProgress(boolean mIsDownloadInProgress) {
        this.mIsDownloadInProgress = mIsDownloadInProgress;
    }

    public String getMScheduledDate() {
        return mScheduledDate;
    }

    public void setMScheduledDate(String mScheduledDate) {
        this.mScheduledDate = mScheduledDate;
    }

    public String getMScheduledPNStatus() {
        return mScheduledPNStatus;
    }

    public void setMScheduledPNStatus(String mScheduledPNStatus) {
        this.mScheduledPNStatus = mScheduledPNStatus;
    }

    public String getMTtl() {
        return mTtl;
    }

    public void setMTtl(String mTtl) {
        this.mTtl = mTtl;
    }

    public String getMCollapse() {
        return mCollapse;
    }

    public void setMCollapse(String mCollapse) {
        this.mCollapse = mCollapse;
    }

    /**
     * Stays 0 until set.
     */
    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
