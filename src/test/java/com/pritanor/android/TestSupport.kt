/*
 * Shared helpers for the Robolectric tests. They include a base class reset before each test,
 * builders for notification and carousel JSON, and direct access to the SDK database with its
 * inbox and push tables. They also include a wait that drives the main looper, and an inbox server
 * whose URL is written into the SDK preferences.
 */
package com.pritanor.android

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.utility.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InboxServer
import java.io.File

/** Every test starts its app afresh: Robolectric does, but LocalBroadcastManager keeps the first one in a static. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun forgetEarlierApps() {
        // Reflection reaches the private static singleton and sets it to null, so the next
        // getInstance binds to the current test's application.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}

/** A notification JSON as the push, the inbox server and the store carry it. */
fun notificationJson(trid: String, type: String = "simple", published: String = "2026-12-01 10:00:00"): JSONObject =
    JSONObject().put("trid", trid).put("title", "Title $trid").put("message", "Message $trid")
        .put("publishedDate", published).put("type", type).put("deeplink", "app://message/$trid")

/**
 * Items are numbered from 0 and all share mediaUrl. A count of 0 gives an empty array.
 */
fun carouselItems(count: Int, mediaUrl: String): JSONArray = JSONArray().apply {
    for (i in 0 until count) put(JSONObject().put("imgTitle", "Item $i").put("imgMsg", "About $i")
        .put("imgUrl", mediaUrl).put("imgDeeplink", "app://item/$i"))
}

fun helper(): DatabaseHelper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())

fun database(): SQLiteDatabase = helper().getDatabase()!!

fun storeInboxRow(json: JSONObject, status: String = "sent") {
    // The stored time comes from publishedDate through convertDateToMillis, so JSON without a
    // payload-format date throws here. The status defaults to sent.
    AppInboxDao(helper()).insertInboxMessage(json.getString("trid"), json.toString(), status,
        DateUtils.convertDateToMillis(json.getString("publishedDate")))
}

/** trid to status of every appInbox row. */
fun inboxStatuses(): Map<String, String> = database().rawQuery("SELECT tr_id, status FROM appInbox", null).use {
    val rows = mutableMapOf<String, String>()
    // A repeated tr_id keeps the status of the last row read.
    while (it.moveToNext()) rows[it.getString(0)] = it.getString(1)
    rows
}

fun pushFlag(trid: String, column: String): Int =
    database().rawQuery("SELECT $column FROM pushNotification WHERE tr_id = ?", arrayOf(trid)).use {
        // Returns -1 when no row has that trid.
        if (it.moveToFirst()) it.getInt(0) else -1
    }

/** Runs the main looper until the condition holds, while background threads work. */
fun idleUntil(condition: () -> Boolean) {
    // Gives background threads up to ten seconds. check throws IllegalStateException with the
    // message when time runs out.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Runs the main-looper tasks queued so far. The condition is tested after each pass, so a
        // condition that is already true idles exactly once.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        // Sleeps so background threads can post their results before the next pass.
        Thread.sleep(20)
    }
}

/** The stand-in inbox server on a free port, serving the test media, and the SDK pointed at it. */
fun startInboxServer(path: String = "inbox"): InboxServer {
    // The media folder is the parent of a known test resource.
    val media = File(InboxServer::class.java.getResource("/media/picture.png")!!.toURI()).parentFile
    // Port 0 lets the server take a free port, which port() reads back.
    val server = InboxServer(0, media.toPath())
    // commit writes synchronously, so the URL is in place before the SDK reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences(Smartech.PREFERENCES, 0).edit()
        .putString(Smartech.KEY_INBOX_URL, "http://localhost:${server.port()}/$path").commit()
    return server
}

/**
 * Builds a media URL on the running server's port.
 */
fun mediaUrl(server: InboxServer, name: String) = "http://localhost:${server.port()}/media/$name"
