/*
 * Checks that opening the inbox screen fetches the messages held by the inbox server for the
 * current push token and lists them. Each test starts a server, seeds it with HTTP POSTs, builds
 * the activity with Robolectric and waits for the asynchronous fetch to settle. A server that
 * answers with an error must still dismiss the dialog and leave both the list and the stored
 * statuses empty. The server is stopped in finally so that a failed assertion does not leave its
 * port open.
 */
package com.pritanor.android.inbox

import com.pritanor.android.AppTest
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.R
import com.pritanor.android.Smartech
import com.pritanor.android.idleUntil
import com.pritanor.android.inbox.carousel.activity.InboxActivity
import com.pritanor.android.inboxStatuses
import com.pritanor.android.notificationJson
import com.pritanor.android.startInboxServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

class InboxFetchTest : AppTest() {

    private fun post(port: Int, token: String, body: String) {
        val connection = URL("http://localhost:$port/inbox?token=$token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // The server answers 201 only for an accepted message, so a malformed body fails here
        // while seeding rather than later as a missing row.
        assertEquals(201, connection.responseCode)
    }

    private fun openInbox(): RecyclerView {
        val activity = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        // setup() takes the activity through creation, and an AlertDialog must already be showing
        // while the fetch is under way.
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        return activity.findViewById<RecyclerView>(R.id.notifications_list)!!
    }

    @Test
    fun anEmptyStoreIsFilledFromTheServerForThisDevicesToken() {
        val server = startInboxServer()
        try {
            // This token selects which inbox on the server is fetched, so only two of the three
            // messages posted below belong to this device.
            Smartech.getInstance(java.lang.ref.WeakReference(RuntimeEnvironment.getApplication())).setDevicePushToken("device-1")
            post(server.port(), "device-1", notificationJson("first", published = "2026-12-01 10:00:00").toString())
            post(server.port(), "device-1", notificationJson("second", published = "2026-12-02 10:00:00").put("status", "clicked").toString())
            post(server.port(), "other-device", notificationJson("not-mine").toString())

            val list = openInbox()
            // The fetch finishes asynchronously, so the test waits for both rows before it
            // inspects the views; a count of 3 would mean the other device's message leaked in.
            idleUntil { list.adapter!!.itemCount == 2 }

            assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
            assertEquals(2, list.childCount)
            // The first message was posted without a status and is stored as delivered, while the
            // second keeps the clicked status it was posted with.
            assertEquals(mapOf("first" to "delivered", "second" to "clicked"), inboxStatuses())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aServerErrorHidesTheDialogAndShowsNoRows() {
        val server = startInboxServer(path = "no-such-inbox")
        try {
            val list = openInbox()
            // This fetch is expected to fail, so the adapter never gains rows; the test therefore
            // waits for the dialog to close instead.
            idleUntil { !ShadowDialog.getLatestDialog().isShowing }

            assertEquals(0, list.adapter!!.itemCount)
            // A failed fetch must not write any rows to the store.
            assertEquals(emptyMap<String, String>(), inboxStatuses())
        } finally {
            server.stop()
        }
    }
}
