/*
 * Handles the tray entry's tap and swipe intents built by Smartech, reading the trid, deep link,
 * payload and action extras under the names defined below. These become an event record and a
 * local broadcast carrying a NotificationPayload. For a tap, they also start the app's launch
 * activity with the trid and deep link.
 */
package com.pritanor.android.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.event.EventTracker
import com.pritanor.android.notification.payload.NotificationPayload

/**
 * Takes a tray notification's tap (relayed by SMTDeeplinkActivity) or swipe-away: records the
 * event, tells the inbox and, for a tap, opens the app with the notification's deep link.
 */
class SMTPNActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a trid, nothing is recorded or sent.
        val trid = intent.getStringExtra(EXTRA_TRID) ?: return
        val deepLink = intent.getStringExtra(EXTRA_DEEPLINK)
        // Any action but dismiss, a missing one included, counts as a click (3).
        val dismissed = intent.getStringExtra(EXTRA_ACTION) == ACTION_DISMISS
        EventTracker.with(context).trackNotificationEvents(trid, deepLink, if (dismissed) 4 else 3)
        val event = Intent(if (dismissed) "com.smartech.EVENT_PN_DISMISSED" else "com.smartech.EVENT_PN_CLICKED")
        event.putExtra("notificationParcel", NotificationPayload(trid, deepLink, intent.getStringExtra(EXTRA_PAYLOAD)))
        LocalBroadcastManager.getInstance(context).sendBroadcast(event)
        if (!dismissed) {
            // This is null when the app has no launch activity, and then nothing opens; NEW_TASK
            // is needed to start the activity from a receiver.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra(EXTRA_DEEPLINK, deepLink)
                it.putExtra(EXTRA_TRID, trid)
                context.startActivity(it)
            }
        }
    }

    companion object {
        const val EXTRA_TRID = "trid"
        const val EXTRA_DEEPLINK = "deeplink"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_ACTION = "action"
        const val ACTION_CLICK = "click"
        const val ACTION_DISMISS = "dismiss"
    }
}
