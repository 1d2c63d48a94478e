/*
 * NotificationFetcher calls onInboxProgress first, then exactly one of onInboxSuccess or
 * onInboxFail.
 */
package com.pritanor.android.listeners

import com.pritanor.android.notification.models.SMTNotificationData

/**
 * The steps of an inbox fetch, called on the main thread.
 */
interface SMTInboxCallback {
    fun onInboxProgress()

    fun onInboxSuccess(response: List<SMTNotificationData>?)

    fun onInboxFail()
}
