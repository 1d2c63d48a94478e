/*
 * Base for every inbox message view: subclasses bind their own layout in setNotificationData,
 * while this class keeps the message and shares the tap handling and the read-state background.
 * The message must be set through setData before handleClick or bindCommonViews runs.
 */
package com.pritanor.android.inbox.carousel

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.R
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData

/**
 * An inbox message's view: holds its message and does what every message view does on a tap.
 */
abstract class BaseInboxView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Because this is lateinit, reading it before setData throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mNotificationData: SMTNotificationData

    fun setData(notification: SMTNotificationData) {
        mNotificationData = notification
    }

    abstract fun setNotificationData(notification: SMTNotificationData)

    /**
     * A tap on the message: a click event, the click broadcast and, for a deep link, its screen.
     */
    fun handleClick(deepLink: String?) {
        // The event and broadcast go out first, so they happen even when the link is empty or
        // nothing opens it.
        EventTracker.with(context).trackNotificationEvents(mNotificationData.mTrid, null, 3)
        val clicked = Intent("com.smartech.EVENT_PN_CLICKED").putExtra("notificationParcel", mNotificationData)
        LocalBroadcastManager.getInstance(context).sendBroadcast(clicked)
        if (deepLink.isNullOrEmpty()) return
        try {
            // NEW_TASK lets this start an activity from a context that is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            SMTLogger.e("BaseInboxView", "nothing opens $deepLink")
        }
    }

    /**
     * Shows whether the message is unread (delivered, or no status yet).
     */
    fun bindCommonViews() {
        val status = mNotificationData.mStatus
        // Any other status gets the read background.
        val unread = status == null || status == AppInboxDao.deliveredStatus
        setBackgroundColor(ContextCompat.getColor(context, if (unread) R.color.smt_unread_background else R.color.smt_read_background))
    }
}
