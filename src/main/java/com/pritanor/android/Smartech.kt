/*
 * Turns an incoming push into stored rows, a tray notification and an inbox refresh broadcast, and
 * keeps the push token in the SDK's shared preferences, where NotificationFetcher reads it.
 * handlePushNotification drives the path: it unwraps and parses the payload and skips a trid
 * already stored. It then writes the notification and inbox rows, calls showInTray and saves the
 * tray id it returns. The tray entry's tap and swipe intents carry the trid, deep link, payload
 * and action that SMTPNActionReceiver reads back.
 */
package com.pritanor.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.database.NotificationTable
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.SMTPNActionReceiver
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The SDK's entry point for the app: the push token and incoming push messages.
 */
class Smartech private constructor(private val context: Context) {
    private val tag = Smartech::class.java.simpleName

    fun setDevicePushToken(token: String?) {
        // apply writes in the background, and a null token removes the key, so a later inbox fetch
        // sends an empty token.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_PUSH_TOKEN, token).apply()
    }

    /**
     * Takes a push's data map as text, {smtPayload=<notification JSON>}: stores a notification
     * not seen before in both tables, shows it in the tray and asks the inbox to refresh.
     */
    fun handlePushNotification(data: String) {
        val payload: String
        try {
            // Only the inner smtPayload object is kept, written back as JSON text; that string is
            // what is parsed, stored and put in the tray intents. Data that is not JSON, or lacks
            // that object, is logged and dropped.
            payload = JSONObject(data).getJSONObject("smtPayload").toString()
        } catch (e: JSONException) {
            SMTLogger.e(tag, "not a notification: ${e.message}")
            return
        }
        val notification = PayloadParser().parse(payload, 1) ?: return
        val trid = notification.mTrid
        val helper = DatabaseHelper.getInstance(context)
        val notificationTable = NotificationTable(helper)
        // Stops before any write when the table reports this trid as present, so the same push is
        // not stored or shown twice.
        if (notificationTable.isNotificationPresent(trid, 1)) return
        notificationTable.insertNotification(trid, payload, 1)
        AppInboxDao(helper).insertInboxMessage(trid, payload, AppInboxDao.getSentStatus(),
            DateUtils.convertDateToMillis(notification.mPublishedTimeStamp))
        // The row must exist before its tray id is saved, so this runs after the insert; the
        // broadcast comes last so the inbox reads the new row.
        notificationTable.updateNotificationId(trid, showInTray(notification, payload))
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.smartech.EVENT_INBOX_REFRESH"))
    }

    /**
     * Returns the tray notification's id.
     */
    private fun showInTray(notification: SMTNotificationData, payload: String): Int {
        // Creating a channel that already exists changes nothing, so this is repeated for every
        // push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The same trid always gives the same id, e.g. "abc" hashes to 96354.
        val id = notification.mTrid.hashCode()
        // FLAG_UPDATE_CURRENT puts this notification's extras into a matching PendingIntent that
        // already exists. The tap and swipe intents share the request code but differ in kind
        // (activity and broadcast), so they stay apart.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val tap = PendingIntent.getActivity(context, id,
            actionIntent(SMTDeeplinkActivity::class.java, notification, payload, SMTPNActionReceiver.ACTION_CLICK), flags)
        val swipe = PendingIntent.getBroadcast(context, id,
            actionIntent(SMTPNActionReceiver::class.java, notification, payload, SMTPNActionReceiver.ACTION_DISMISS), flags)
        val trayNotification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.smt_placeholder)
            .setContentTitle(notification.mTitle)
            .setContentText(notification.mMessage)
            .setContentIntent(tap)
            .setDeleteIntent(swipe)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, trayNotification)
        return id
    }

    /**
     * Both tray intents carry the same extras and are told apart only by the action, click or
     * dismiss.
     */
    private fun actionIntent(target: Class<*>, notification: SMTNotificationData, payload: String, action: String) =
        Intent(context, target)
            .putExtra(SMTPNActionReceiver.EXTRA_TRID, notification.mTrid)
            .putExtra(SMTPNActionReceiver.EXTRA_DEEPLINK, notification.mDeepLinkPath)
            .putExtra(SMTPNActionReceiver.EXTRA_PAYLOAD, payload)
            .putExtra(SMTPNActionReceiver.EXTRA_ACTION, action)

    companion object {
        const val PREFERENCES = "smartech_preferences"
        const val KEY_PUSH_TOKEN = "push_token"
        const val KEY_INBOX_URL = "inbox_url"
        private const val CHANNEL_ID = "smartech_notifications"

        // Each call builds a new Smartech on the application context, and the reference must still
        // hold its context.
        @JvmStatic
        fun getInstance(context: WeakReference<Context>) = Smartech(context.get()!!.applicationContext)
    }
}
