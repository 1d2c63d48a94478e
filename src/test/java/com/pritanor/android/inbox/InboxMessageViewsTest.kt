/*
 * Binds stored inbox messages to views through InboxAdapter, the way a RecyclerView would, and
 * checks what each message type shows and does: texts and action buttons, taps that record a click
 * and open a deep link, image and GIF downloads with their spinner and saved local file, GIF play
 * and stop, and paging through landscape and portrait carousels. Rows are written with
 * storeInboxRow and then read back through NotificationStore into a fresh adapter. One view holder
 * can be bound to several positions in turn to imitate recycling.
 */
package com.pritanor.android.inbox

import com.pritanor.android.AppTest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.pritanor.android.R
import com.pritanor.android.carouselItems
import com.pritanor.android.database.NotificationStore
import com.pritanor.android.idleUntil
import com.pritanor.android.inbox.carousel.BaseInboxView
import com.pritanor.android.inbox.views.adapter.InboxAdapter
import com.pritanor.android.inboxStatuses
import com.pritanor.android.mediaUrl
import com.pritanor.android.notificationJson
import com.pritanor.android.startInboxServer
import com.pritanor.android.storeInboxRow
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.ref.WeakReference

class InboxMessageViewsTest : AppTest() {
    /**
     * Views are inflated through the app theme so that themed attributes in the layouts resolve
     * without an activity.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own server,
     * and stopServer stops it afterwards.
     */
    private val server = startInboxServer()

    @After
    fun stopServer() = server.stop()

    private fun storedAdapter() = InboxAdapter(context).apply {
        // The tests rely on the newest message being read first: a message published a day later
        // than another ends up at position 0.
        addItems(NotificationStore.getInstance(WeakReference(context)).getNotifications(2)!!)
    }

    /** One view bound to the stored messages at these positions in turn, as the list binds and recycles it. */
    private fun InboxAdapter.show(vararg positions: Int): InboxAdapter.InboxViewHolder =
        createViewHolder(FrameLayout(context), getItemViewType(positions[0])).also { holder ->
            positions.forEach { bindViewHolder(holder, it) }
        }

    /**
     * Each call builds a fresh adapter from the store; with several positions it returns the one
     * view as it looks after its last binding.
     */
    private fun bindStored(vararg positions: Int = intArrayOf(0)): BaseInboxView = storedAdapter().show(*positions).view

    private fun BaseInboxView.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Gives null when the image has no drawable, or when its drawable is not a bitmap.
     */
    private fun BaseInboxView.bitmap(id: Int): Bitmap? = (findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap

    private fun BaseInboxView.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * Robolectric removes each recorded activity start as it returns it, so every call sees a
     * different launch, and null means nothing was started.
     */
    private fun nextViewIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun aSimpleMessageShowsItsTextsAndActionButtons() {
        // Two buttons are stored; the checks below show that the second one goes to the middle
        // slot and the right slot stays invisible.
        storeInboxRow(notificationJson("s").put("actionButtons", JSONArray()
            .put(JSONObject().put("actionName", "Pay").put("actionDeeplink", "app://pay"))
            .put(JSONObject().put("actionName", "Later").put("actionDeeplink", "app://later"))))

        val view = bindStored()

        // The timestamp is formatted from the stored publish time as day, short month and year,
        // followed by hours and minutes.
        assertEquals(listOf("Title s", "01 Dec 2026, 10:00", "Message s"),
            listOf(R.id.tv_simple_title, R.id.tv_simple_timestamp, R.id.tv_simple_message).map { view.text(it) })
        assertEquals("Later", view.text(R.id.tv_simple_middle_action))
        assertEquals(View.INVISIBLE, view.visibility(R.id.tv_simple_right_action))
        view.findViewById<View>(R.id.tv_simple_middle_action).performClick()
        // An action button opens its own deep link, not the message's.
        assertEquals("app://later", nextViewIntent().dataString)
    }

    @Test
    fun aTapRecordsTheClickBroadcastsItAndOpensTheDeepLink() {
        storeInboxRow(notificationJson("s"))
        var clicked: String? = null
        // The receiver is registered before the tap so that it catches the click broadcast and
        // keeps the trid from the parcel it carries.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(
            object : android.content.BroadcastReceiver() {
                override fun onReceive(c: android.content.Context, intent: Intent) {
                    clicked = intent.getParcelableExtra<com.pritanor.android.notification.models.SMTNotificationData>("notificationParcel")?.mTrid
                }
            }, android.content.IntentFilter("com.smartech.EVENT_PN_CLICKED"))

        bindStored().performClick()
        // Click handling completes asynchronously, so waiting for the receiver puts the status and
        // launch checks after it.
        idleUntil { clicked != null }

        assertEquals("s", clicked)
        assertEquals("clicked", inboxStatuses()["s"])
        val intent = nextViewIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("app://message/s", intent.dataString)
    }

    @Test
    fun anImageIsDownloadedShownAndNotDownloadedAgain() {
        storeInboxRow(notificationJson("i", "image").put("mediaUrl", mediaUrl(server, "picture.png")))

        val view = bindStored()
        // Until the download finishes, the view shows a 64-pixel-wide bitmap and a spinner; the
        // downloaded picture is 16 pixels wide, so the width tells which image is shown.
        assertEquals(64, view.bitmap(R.id.iv_image_view)!!.width)
        assertEquals(View.VISIBLE, view.visibility(R.id.loadingProgressBar))
        idleUntil { view.visibility(R.id.loadingProgressBar) == View.GONE }
        assertEquals(16, view.bitmap(R.id.iv_image_view)!!.width)

        // The path is read back from the stored payload, which proves that the download persisted
        // mediaLocalPath and did not just hold it in the adapter.
        val localPath = JSONObject(NotificationStore.getInstance(WeakReference(context)).getNotifications(2)!![0].mPayload)
            .getString("mediaLocalPath")
        assertTrue(File(localPath).isFile)
        // With the server stopped, a fresh bind can only show the picture from the local file, and
        // it must do so at once without a spinner.
        server.stop()
        val reopened = bindStored()
        assertEquals(View.GONE, reopened.visibility(R.id.loadingProgressBar))
        assertEquals(16, reopened.bitmap(R.id.iv_image_view)!!.width)
    }

    @Test
    fun aGifShowsItsFirstFramePlaysOnTheIconAndStopsOnTheFirstFrame() {
        storeInboxRow(notificationJson("g", "gif").put("mediaUrl", mediaUrl(server, "three_frames.gif")))

        val view = bindStored()
        assertEquals(View.VISIBLE, view.visibility(R.id.loadingProgressBar))
        // The play icon appearing marks the GIF as loaded; its first frame is 8 pixels wide,
        // unlike the 64-pixel bitmap shown while loading.
        idleUntil { view.visibility(R.id.iv_gif_play_icon) == View.VISIBLE }
        val firstFrame = view.bitmap(R.id.iv_gif_image_view)!!
        assertEquals(8, firstFrame.width)

        val playIcon = view.findViewById<View>(R.id.iv_gif_play_icon)
        playIcon.performClick()
        // Once a different bitmap object is shown, playback has moved past the first frame, and
        // the icon stays hidden while the GIF plays.
        idleUntil { view.bitmap(R.id.iv_gif_image_view) !== firstFrame }
        assertEquals(View.INVISIBLE, playIcon.visibility)
        // performClick fires the listener even though the icon is invisible, so this second tap
        // stops playback, and assertSame demands the very same first-frame bitmap afterwards.
        playIcon.performClick()
        idleUntil { playIcon.visibility == View.VISIBLE }
        assertSame(firstFrame, view.bitmap(R.id.iv_gif_image_view))
    }

    @Test
    fun aPlayingGifStopsWhenItsViewShowsAnotherMessage() {
        // g is published a day later, so it sits at position 0, and h's GIF is missing on the
        // server, so h's download fails.
        storeInboxRow(notificationJson("g", "gif", "2026-12-02 10:00:00").put("mediaUrl", mediaUrl(server, "three_frames.gif")))
        storeInboxRow(notificationJson("h", "gif").put("mediaUrl", mediaUrl(server, "missing.gif")))
        val adapter = storedAdapter()
        val holder = adapter.show(0)
        val view = holder.view
        idleUntil { view.visibility(R.id.iv_gif_play_icon) == View.VISIBLE }
        view.findViewById<View>(R.id.iv_gif_play_icon).performClick()

        // Rebinding the same holder to h while g is still playing is the recycling case under
        // test.
        adapter.bindViewHolder(holder, 1)
        idleUntil { view.visibility(R.id.loadingProgressBar) == View.GONE }
        // Real time passes here, and the following idle runs whatever has come due, so a frame
        // step still scheduled by g's playback would get its chance to draw before the check.
        Thread.sleep(700)
        idleUntil { true }

        // Width 64 is the bitmap shown when no media has loaded, not an 8-pixel frame of g's GIF,
        // so g's playback did not draw into the reused view.
        assertEquals(64, view.bitmap(R.id.iv_gif_image_view)!!.width)
    }

    @Test
    fun aDownloadThatFailsAfterItsViewMovedOnIsTriedAgainWhenTheMessageShowsAgain() {
        val missing = mediaUrl(server, "missing.png")
        // For each media type, both messages point at the same missing file; the landscape
        // carousel has its own spinner id.
        for ((type, spinner) in listOf("image" to R.id.loadingProgressBar, "gif" to R.id.loadingProgressBar,
                "carousel_landscape" to R.id.landscape_carouel_loading_progressBar)) {
            val media: Pair<String, Any> = if (type == "image" || type == "gif") "mediaUrl" to missing else "carousel" to carouselItems(1, missing)
            storeInboxRow(notificationJson("$type-a", type).put(media.first, media.second))
            storeInboxRow(notificationJson("$type-b", type).put(media.first, media.second))
            val adapter = storedAdapter()
            // Positions are looked up by trid because earlier rounds of the loop also add rows to
            // the store.
            val (a, b) = listOf("$type-a", "$type-b").map { trid -> adapter.getNotifications().indexOfFirst { it.mTrid == trid } }

            // Binding a and then b on one holder moves the view on while a's download is still
            // running, so a's failure arrives after the view already shows b.
            adapter.show(a, b)
            // The wait is on the item's flag rather than on a view, since no view shows a any
            // more.
            idleUntil { !adapter.getItem(a)!!.mIsDownloadInProgress }
            val shownAgain = adapter.show(a).view
            // A new bind of a must start a new attempt and finish it; if a had been left marked as
            // downloading, the spinner would never hide.
            idleUntil { shownAgain.visibility(spinner) == View.GONE }
        }
    }

    @Test
    fun aLandscapeCarouselStepsOneItemAndWraps() {
        storeInboxRow(notificationJson("c", "carousel_landscape").put("carousel", carouselItems(3, mediaUrl(server, "picture.png"))))

        val view = bindStored()
        val shown = { view.text(R.id.tv_landscape_carousel_image_title) }
        idleUntil { view.visibility(R.id.landscape_carouel_loading_progressBar) == View.GONE }
        assertEquals(16, view.bitmap(R.id.iv_landscape_carousel_image)!!.width)

        val right = view.findViewById<View>(R.id.iv_landscape_carousel_right_arrow)
        // Records the title before and after each of three right steps; the third step wraps from
        // Item 2 back to Item 0.
        val steps = listOf(shown()) + (1..3).map { right.performClick(); shown() }
        // One left step from Item 0 wraps back to Item 2.
        view.findViewById<View>(R.id.iv_landscape_carousel_left_arrow).performClick()

        assertEquals(listOf("Item 0", "Item 1", "Item 2", "Item 0"), steps)
        assertEquals("Item 2", shown())
    }

    @Test
    fun aPortraitCarouselShowsTwoItemsAPageAndPagesWithMoreThanTwo() {
        storeInboxRow(notificationJson("p", "carousel_portrait").put("carousel", carouselItems(3, mediaUrl(server, "picture.png"))))

        val view = bindStored()
        val page = { listOf(view.text(R.id.tv_portrait_left_carousel_title), view.text(R.id.tv_portrait_right_carousel_title)) }
        idleUntil { view.visibility(R.id.left_loading_progressBar) == View.GONE }
        assertEquals(listOf("Item 0", "Item 1"), page())
        // With three items a page shows the items at start and start + 1, modulo 3: a right step
        // moves the start by two (0 and 1 become 2 and 0), and a left step moves it back.
        view.findViewById<View>(R.id.iv_portrait_right_carousel_arrow).performClick()
        assertEquals(listOf("Item 2", "Item 0"), page())
        view.findViewById<View>(R.id.iv_portrait_left_carousel_arrow).performClick()
        assertEquals(listOf("Item 0", "Item 1"), page())

        // Back on the first page, the right half holds Item 1, so a tap opens that item's deep
        // link.
        view.findViewById<View>(R.id.ll_portrait_right_carousel_layout).performClick()
        assertEquals("app://item/1", nextViewIntent().dataString)
    }

    @Test
    fun aTwoItemPortraitCarouselShowsBothWithoutPagingAndRebindsInPlaceAfterAnEmptyCarousel() {
        storeInboxRow(notificationJson("p", "carousel_portrait", "2026-12-02 10:00:00").put("carousel", carouselItems(2, mediaUrl(server, "picture.png"))))
        storeInboxRow(notificationJson("e", "carousel_landscape").put("carousel", JSONArray()))

        // p is bound first, then the empty carousel e on the same holder, and e leaves the view
        // with no children.
        assertEquals(0, bindStored(0, 1).childCount)
        // Binding p again after e checks that the emptied view is rebuilt in place.
        val view = bindStored(0, 1, 0)

        assertEquals(1, view.childCount)
        assertEquals("Item 1", view.text(R.id.tv_portrait_right_carousel_title))
        assertEquals(View.VISIBLE, view.visibility(R.id.ll_portrait_right_carousel_layout))
        // With exactly two items both fit on one page, so the right arrow is disabled instead of
        // paging.
        assertEquals(false, view.findViewById<View>(R.id.iv_portrait_right_carousel_arrow).isEnabled)
        // The right image must hold a bitmap again after the rebind.
        assertNotSame(null, view.bitmap(R.id.iv_portrait_right_carousel_image))
    }
}
