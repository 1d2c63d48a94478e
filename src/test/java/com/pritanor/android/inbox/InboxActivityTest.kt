/*
 * Opens InboxActivity under Robolectric over rows written straight into the appInbox table, then
 * checks the list it shows and the statuses it writes back. broadcast sends the click, dismiss and
 * refresh actions through LocalBroadcastManager, with the target row named by a
 * NotificationPayload extra. It then idles the main looper so the activity has handled them before
 * the asserts. One test runs the inbox server to reach the empty state.
 */
package com.pritanor.android.inbox

import com.pritanor.android.AppTest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.R
import com.pritanor.android.idleUntil
import com.pritanor.android.inbox.carousel.InboxImageMessageView
import com.pritanor.android.inbox.carousel.SimpleMessageView
import com.pritanor.android.inbox.carousel.activity.InboxActivity
import com.pritanor.android.inbox.view.InboxFragment
import com.pritanor.android.inbox.views.adapter.InboxAdapter
import com.pritanor.android.inboxStatuses
import com.pritanor.android.notification.payload.NotificationPayload
import com.pritanor.android.notificationJson
import com.pritanor.android.startInboxServer
import com.pritanor.android.storeInboxRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class InboxActivityTest : AppTest() {

    /**
     * setup drives the activity through create, start and resume. The idle pass then lets work
     * posted to the main looper finish.
     */
    private fun open(): InboxActivity = Robolectric.buildActivity(InboxActivity::class.java).setup().get()
        .also { idleUntil { true } }

    private fun InboxActivity.list() = findViewById<RecyclerView>(R.id.notifications_list)

    private fun InboxActivity.adapter() = list().adapter as InboxAdapter

    /**
     * Reads the header text, such as "All notifications (2)", which holds the row count.
     */
    private fun InboxActivity.title() = findViewById<TextView>(R.id.all_notiications).text.toString()

    private fun InboxActivity.trids() = adapter().getNotifications().map { it.mTrid }

    private fun broadcast(action: String, trid: String? = null) {
        val intent = Intent(action)
        // Only the trid is set; the deep link and payload stay null.
        if (trid != null) intent.putExtra("notificationParcel", NotificationPayload(trid, null, null))
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent)
        // Local broadcasts are delivered on the main looper, so it is idled once before returning.
        idleUntil { true }
    }

    @Test
    fun opensWithTheStoredRowsNewestFirstLeavingDismissedOut() {
        storeInboxRow(notificationJson("old", published = "2026-11-01 09:00:00"))
        storeInboxRow(notificationJson("new", type = "image", published = "2026-12-01 09:00:00"))
        // Stored with status dismissed, so this row must not be listed.
        storeInboxRow(notificationJson("gone"), "dismissed")

        val activity = open()

        // Rows are listed newest published first. The dismissed row is absent and the count in the
        // title is 2.
        assertEquals(listOf("new", "old"), activity.trids())
        assertEquals("All notifications (2)", activity.title())
        // Row 0 is the image-type message and row 1 the simple one, so the view class follows the
        // message type.
        assertEquals(InboxImageMessageView::class.java, activity.list().getChildAt(0).javaClass)
        assertEquals(SimpleMessageView::class.java, activity.list().getChildAt(1).javaClass)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_notification_text).visibility)
    }

    @Test
    fun anEmptyStoreAndAnEmptyServerShowTheEmptyStateUntilARefreshBringsRows() {
        // The server holds no messages, so the fetch after opening yields nothing.
        val server = startInboxServer()
        try {
            val activity = open()
            // The fetch runs in the background, so the wait polls until the empty text shows.
            idleUntil { activity.findViewById<View>(R.id.no_notification_text).visibility == View.VISIBLE }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.inbox_notifcation_layout).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivBack).visibility)

            storeInboxRow(notificationJson("a"))
            // Once a refresh finds a stored row, the list replaces the empty text.
            broadcast("com.smartech.EVENT_INBOX_REFRESH")
            assertEquals(View.GONE, activity.findViewById<View>(R.id.no_notification_text).visibility)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inbox_notifcation_layout).visibility)
        } finally {
            // Runs in finally, so the server stops even when an assert fails.
            server.stop()
        }
    }

    @Test
    fun theDisableBackArgumentHidesTheBackButton() {
        storeInboxRow(notificationJson("a"))
        val activity = open()
        // Sets disableBack to true in the arguments. commitNow runs the transaction at once, so
        // requireView works on the next line.
        val fragment = InboxFragment().apply { arguments = Bundle().apply { putBoolean("disableBack", true) } }
        activity.supportFragmentManager.beginTransaction().replace(R.id.inapp_fragment_container, fragment).commitNow()

        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.ivBack).visibility)
    }

    @Test
    fun visibleRowsBecomeViewedButClickedOnesStayClicked() {
        storeInboxRow(notificationJson("unread"))
        storeInboxRow(notificationJson("clicked"), "clicked")

        open()

        // Rows shown on opening move from sent to viewed, while a clicked row keeps clicked.
        assertEquals(mapOf("unread" to "viewed", "clicked" to "clicked"), inboxStatuses())
    }

    @Test
    fun aSwipedRowIsRemovedAndStoredAsDismissed() {
        storeInboxRow(notificationJson("keep", published = "2026-12-02 10:00:00"))
        // Left at the default publish time, which is earlier than keep's, so this row sits at
        // position 1.
        storeInboxRow(notificationJson("swipe"))
        val activity = open()
        // ItemTouchHelper attaches itself as an item decoration, so it is found among the list's
        // decorations.
        val helper = (0 until activity.list().itemDecorationCount).map { activity.list().getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        // The swipe callback is private, so it is read by reflection to let onSwiped be called
        // without a touch gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback

        callback.onSwiped(activity.list().findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        idleUntil { true }

        assertEquals(listOf("keep"), activity.trids())
        assertEquals("All notifications (1)", activity.title())
        // The swiped row is gone from the list and the title, and its stored status is dismissed.
        assertEquals("dismissed", inboxStatuses()["swipe"])
    }

    @Test
    fun aClickBroadcastMarksThatRowClicked() {
        storeInboxRow(notificationJson("a"))
        storeInboxRow(notificationJson("b"))
        val activity = open()

        broadcast("com.smartech.EVENT_PN_CLICKED", "b")
        // An unknown trid changes nothing.
        broadcast("com.smartech.EVENT_PN_CLICKED", "unknown")

        // Sorting by trid puts a first. Row a was only viewed on opening, while b was clicked.
        assertEquals(listOf("viewed", "clicked"), activity.adapter().getNotifications().sortedBy { it.mTrid }.map { it.mStatus })
    }

    @Test
    fun aDismissBroadcastRemovesThatRowAndAnUnknownTridNothing() {
        storeInboxRow(notificationJson("a", published = "2026-12-02 10:00:00"))
        storeInboxRow(notificationJson("b"))
        val activity = open()

        // The unknown trid is sent first to show that it removes nothing.
        broadcast("com.smartech.EVENT_PN_DISMISSED", "unknown")
        broadcast("com.smartech.EVENT_PN_DISMISSED", "b")

        assertEquals(listOf("a"), activity.trids())
        assertEquals("All notifications (1)", activity.title())
    }

    @Test
    fun aRefreshBroadcastAddsNewRowsWithoutDuplicates() {
        storeInboxRow(notificationJson("a"))
        val activity = open()
        // Stored after opening with a later date, so only a refresh can show it, and it goes to
        // the top.
        storeInboxRow(notificationJson("b", published = "2026-12-03 10:00:00"))

        broadcast("com.smartech.EVENT_INBOX_REFRESH")
        // A second refresh must not add b again, and childCount 2 confirms there is no duplicate
        // view.
        broadcast("com.smartech.EVENT_INBOX_REFRESH")

        assertEquals(listOf("b", "a"), activity.trids())
        assertEquals(2, activity.list().childCount)
        assertEquals("All notifications (2)", activity.title())
    }
}
