/*
 * Loads the inbox from the server on a background thread, stores each message and reports back on
 * the main thread. fetchInbox queues fetchAndStore on one executor shared by every instance, so
 * fetches run one at a time in call order. fetchAndStore builds the URL from shared preferences,
 * reads a JSON array of payloads, parses each one and inserts it. Any exception along the way
 * becomes a null list and so a call to onInboxFail.
 */
package com.pritanor.android.inbox.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.R
import com.pritanor.android.Smartech
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils
import org.json.JSONArray
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Fetches the inbox of this device's push token from the inbox server (GET <inbox_url>?token=) and
 * stores each message. The URL is the SDK setting inbox_url, by default R.string.inbox_url.
 */
class NotificationFetcher private constructor(private val context: Context) {
    private val tag = NotificationFetcher::class.java.simpleName
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The callbacks run on the main thread; any error, or an answer other than 2xx, fails.
     */
    fun fetchInbox(callback: SMTInboxCallback, inboxType: Int) {
        // Runs at once on the calling thread, before the request is queued.
        callback.onInboxProgress()
        executor.execute {
            val messages = try {
                fetchAndStore()
            } catch (e: Exception) {
                SMTLogger.e(tag, "inbox $inboxType not fetched: $e")
                null
            }
            mainHandler.post {
                // A successful fetch of an empty array still calls onInboxSuccess, with an empty
                // list.
                if (messages == null) callback.onInboxFail() else callback.onInboxSuccess(messages)
            }
        }
    }

    private fun fetchAndStore(): List<SMTNotificationData> {
        val preferences = context.getSharedPreferences(Smartech.PREFERENCES, Context.MODE_PRIVATE)
        val url = preferences.getString(Smartech.KEY_INBOX_URL, null) ?: context.getString(R.string.inbox_url)
        val token = preferences.getString(Smartech.KEY_PUSH_TOKEN, null).orEmpty()
        // For example, a token "a b" gives <inbox_url>?token=a+b; with no token the query is
        // token=.
        val connection = URL("$url?token=${URLEncoder.encode(token, "UTF-8")}").openConnection() as HttpURLConnection
        val body = try {
            // Reading responseCode sends the request; the connection is closed in finally whatever
            // the outcome.
            if (connection.responseCode !in 200..299) throw IOException("inbox server answered ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val array = JSONArray(body)
        val inboxDao = AppInboxDao(DatabaseHelper.getInstance(context))
        // Each element must be an object, or the whole fetch fails; an element the parser rejects
        // is skipped and not stored. Rows are inserted as they are read, so a later failure leaves
        // the earlier ones stored.
        return (0 until array.length()).mapNotNull { index ->
            val json = array.getJSONObject(index)
            val payload = json.toString()
            PayloadParser().parse(payload, 3)?.also {
                inboxDao.insertInboxMessage(it.mTrid, payload, json.optString("status", AppInboxDao.getSentStatus()),
                    DateUtils.convertDateToMillis(it.mPublishedTimeStamp))
            }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        fun getInstance(context: WeakReference<Context>) = NotificationFetcher(context.get()!!.applicationContext)
    }
}
