/*
 * Drives the messaging service under Robolectric. It checks that a new token lands in shared
 * preferences, and that a push is stored once, shown on the tray and broadcast as an inbox
 * refresh. It also checks that malformed pushes store nothing, that stored trids are found through
 * reply endings, and that an old database file is upgraded in place.
 */
package com.pritanor.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.database.NotificationTable
import id.co.eldadex.SmartechMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs the service's onCreate before any test uses it.
     */
    private val service = Robolectric.buildService(SmartechMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("sender@fcm")
        data.forEach { message.addData(it.first, it.second) }
        service.onMessageReceived(message.build())
        // idleUntil with a true condition drains the main looper once and returns, so work the
        // message queued there is done before the asserts.
        idleUntil { true }
    }

    private fun tray() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun count(table: String) = database().rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aNewTokenIsStoredForTheInboxFetch() {
        service.onNewToken("token-42")

        assertEquals("token-42", app.getSharedPreferences(Smartech.PREFERENCES, 0).getString(Smartech.KEY_PUSH_TOKEN, null))
    }

    @Test
    fun aMessageIsStoredShownOnceAndRefreshesTheInbox() {
        var refreshes = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshes++
            }
        }, IntentFilter("com.smartech.EVENT_INBOX_REFRESH"))
        // The comma in the title checks that the text reaches the tray unchanged.
        val payload = notificationJson("t1").put("title", "Sale, today").toString()

        receive("smtPayload" to payload)
        // The same trid arrives twice. One stored row, one tray entry and one refresh show that
        // the second delivery is dropped.
        receive("smtPayload" to payload)

        assertEquals(mapOf("t1" to "delivered"), inboxStatuses())
        assertEquals(1, count("pushNotification"))
        val shown = tray().single()
        assertEquals("Sale, today", shown.extras.getString("android.title"))
        // The stored notif_id is the trid's String.hashCode, so each trid maps to a single tray
        // entry.
        assertEquals("t1".hashCode(), database().rawQuery("SELECT notif_id FROM pushNotification", null).use { it.moveToFirst(); it.getInt(0) })
        assertEquals(1, refreshes)
    }

    @Test
    fun aMessageWithoutAPayloadOrWithBrokenJsonStoresNothing() {
        // Three bad pushes follow: one with no smtPayload key, one with cut-off JSON, and one with
        // a publishedDate outside the payload date format. Each must leave both tables and the
        // tray empty.
        receive("other" to "value")
        receive("smtPayload" to "{\"trid\": \"t2\", \"title\": ")
        receive("smtPayload" to notificationJson("t3").put("publishedDate", "yesterday").toString())

        assertEquals(0, count("pushNotification"))
        assertEquals(0, count("appInbox"))
        assertTrue(tray().isEmpty())
    }

    @Test
    fun repliesAndPartnerIdsAreFoundByTheirBaseTridAndRowsByTrid() {
        val table = NotificationTable(helper())
        // This is the first insert into an empty table, so the row id asserted next is 1.
        table.insertNotification("base7", "{}", 1)

        assertEquals(1, table.getRowIdByTrid("base7"))

        // A reply ending is stripped before the lookup, so both base7AR and base7IR find base7.
        assertTrue(table.isNotificationPresent("base7AR", 1))
        assertTrue(table.isNotificationPresent("base7IR", 3))
        // the base of a reply must match exactly; a partner id's base is looked up by containment
        assertFalse(table.isNotificationPresent("ase7AR", 1))
        assertTrue(table.isNotificationPresent("ase7IR", 10))
        // Without an AR or IR ending, the partial id is not found.
        assertFalse(table.isNotificationPresent("ase7", 10))
    }

    @Test
    fun aVersionOneDatabaseIsUpgradedKeepingItsRows() {
        // Builds a version 1 file by hand, with the older pushNotification columns, before
        // DatabaseHelper opens it. Opening it must then run the upgrade.
        val file = app.getDatabasePath("smartech.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE pushNotification (tr_id TEXT PRIMARY KEY, payload TEXT NOT NULL, source TEXT NOT NULL, " +
                "isDismissed INTEGER NOT NULL DEFAULT 0, isClicked INTEGER NOT NULL DEFAULT 0, " +
                "isDisplayedOnTray INTEGER NOT NULL DEFAULT 0, time LONG NOT NULL, notif_id INTEGER NOT NULL DEFAULT 0)")
            it.execSQL("INSERT INTO pushNotification (tr_id, payload, source, time) VALUES (?, ?, ?, ?)", arrayOf("v1", "{}", "1", 5))
            // Sets the SQLite user_version that SQLiteOpenHelper compares with its own version.
            it.version = 1
        }

        val database = DatabaseHelper.getInstance(app).getDatabase()!!
        // Writes through a column the upgrade adds. The next assert shows that the date lands in
        // ttl.
        NotificationTable(helper()).updateSchedulePNDateAndTTL("v1", "2026-12-24 08:00:00", "s")

        assertEquals(3, database.version)
        assertEquals("2026-12-24 08:00:00", database.rawQuery("SELECT ttl FROM pushNotification WHERE tr_id = ?", arrayOf("v1"))
            .use { it.moveToFirst(); it.getString(0) })
        // The query fails unless collapse and published_date exist, and a count of 1 shows the old
        // row survived.
        assertTrue(database.rawQuery("SELECT collapse, published_date FROM pushNotification", null).use { it.count == 1 })
    }
}
