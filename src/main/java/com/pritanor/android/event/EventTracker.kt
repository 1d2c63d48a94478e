/*
 * Writes a user's action on a notification into the inbox status and, for clicks and dismissals,
 * into a flag in the notification table.
 */
package com.pritanor.android.event

import android.content.Context
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.database.NotificationTable

/**
 * Records what the user did with a notification: 2 viewed, 3 clicked, 4 dismissed.
 */
class EventTracker private constructor(private val context: Context) {

    fun trackNotificationEvents(trid: String?, deepLink: String?, eventType: Int) {
        // A null or empty trid records nothing.
        if (trid.isNullOrEmpty()) return
        val helper = DatabaseHelper.getInstance(context)
        AppInboxDao(helper).updateInboxMessageStatus(trid, eventType)
        // Viewed (2), like any number other than 3 or 4, changes only the inbox status.
        when (eventType) {
            3 -> NotificationTable(helper).updateNotification(trid, "isClicked", true)
            4 -> NotificationTable(helper).updateNotification(trid, "isDismissed", true)
        }
    }

    companion object {
        fun with(context: Context) = EventTracker(context)
    }
}
