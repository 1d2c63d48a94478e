/*
 * Reads stored inbox messages through AppInboxDao for the inbox screen, holding no context itself.
 */
package com.pritanor.android.database

import android.content.Context
import com.pritanor.android.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

/**
 * The stored inbox, as the inbox screen reads it.
 */
class NotificationStore private constructor(context: Context) {

    private val inboxDao = AppInboxDao(DatabaseHelper.getInstance(context))

    /**
     * The inbox rows of AppInboxDao's query type (2: all but dismissed), newest first.
     */
    fun getNotifications(inboxType: Int): List<SMTNotificationData>? = inboxDao.getInboxMessages(inboxType)

    companion object {
        // Builds a new store on each call. The referent must still be set, and only its
        // application context reaches the shared DatabaseHelper.
        fun getInstance(context: WeakReference<Context>): NotificationStore =
            NotificationStore(context.get()!!)
    }
}
