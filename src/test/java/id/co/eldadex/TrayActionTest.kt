/*
 * Follows a push through the tray to a tap or a swipe. pushed hands a payload to the singleton's
 * handlePushNotification, takes the one notification Robolectric recorded and logs the click and
 * dismiss broadcasts in events. tap replays the notification's content intent in
 * SMTDeeplinkActivity and returns the activity that was started. The tests check the stored
 * status, the push flags, the broadcasts, the MainActivity launch with its deep link, that a relay
 * without a trid changes nothing, the modules MainPackage creates, and how the deep link reaches
 * JavaScript.
 */
package id.co.eldadex

import com.pritanor.android.AppTest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader
import com.pritanor.android.SMTDeeplinkActivity
import com.pritanor.android.Smartech
import com.pritanor.android.idleUntil
import com.pritanor.android.inboxStatuses
import com.pritanor.android.notification.payload.NotificationPayload
import com.pritanor.android.notificationJson
import com.pritanor.android.pushFlag
import com.pritanor.reactnative.SmartechReactNativeModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

class TrayActionTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The receiver in pushed fills this with "action trid" entries, so tests can check which
     * broadcasts arrived and in what order.
     */
    private val events = mutableListOf<String>()

    /** A push received and shown in the tray; the inbox's broadcasts are recorded. */
    private fun pushed(trid: String): Notification {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events += intent.action + " " + intent.getParcelableExtra<NotificationPayload>("notificationParcel")?.getTrid()
            }
        }, IntentFilter().apply { addAction("com.smartech.EVENT_PN_CLICKED"); addAction("com.smartech.EVENT_PN_DISMISSED") })
        // The payload arrives in a map's toString form with the notification JSON under
        // smtPayload; its deep link includes the trid so that each launch can be matched to its
        // push.
        Smartech.getInstance(WeakReference(app)).handlePushNotification(
            "{smtPayload=${notificationJson(trid).put("deeplink", "danamas://offers/$trid")}}")
        // single() also asserts that exactly one notification reached the tray.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    private fun tap(notification: Notification): Intent {
        // savedIntent is the intent the PendingIntent would deliver, so starting the relay
        // activity with it replays a tap without a notification shade.
        val relay = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(SMTDeeplinkActivity::class.java, relay).setup()
        idleUntil { true }
        // Gives the activity the relay started, or null if it started none.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aTapRecordsTheClickAndOpensTheAppWithTheDeepLink() {
        val launch = tap(pushed("t1"))

        assertEquals("clicked", inboxStatuses()["t1"])
        // A tap is recorded twice: as the inbox status and as the isClicked push flag.
        assertEquals(1, pushFlag("t1", "isClicked"))
        assertEquals(listOf("com.smartech.EVENT_PN_CLICKED t1"), events)
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("danamas://offers/t1", launch.getStringExtra("deeplink"))
    }

    @Test
    fun aSwipeAwayRecordsTheDismissal() {
        // Sending deleteIntent acts like a swipe; it must record the dismissal and start no
        // activity.
        pushed("t2").deleteIntent.send()
        idleUntil { events.isNotEmpty() }

        assertEquals("dismissed", inboxStatuses()["t2"])
        assertEquals(1, pushFlag("t2", "isDismissed"))
        assertEquals(listOf("com.smartech.EVENT_PN_DISMISSED t2"), events)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aRelayWithoutATridChangesNothing() {
        pushed("t3")
        // This relay intent has a deep link but no trid, so t3 must stay delivered, with no
        // broadcast sent and no activity started.
        Robolectric.buildActivity(SMTDeeplinkActivity::class.java, Intent().putExtra("deeplink", "danamas://x")).setup()
        idleUntil { true }

        assertEquals("delivered", inboxStatuses()["t3"])
        assertEquals(emptyList<String>(), events)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theAppPackageCreatesKeyAndTheSmartechModule() {
        val names = MainPackage().createNativeModules(ReactApplicationContext(app)).map { it.name }

        // Both modules are expected, in this order.
        assertEquals(listOf("Key", "SmartechReactNative"), names)
    }

    @Test
    fun mainActivityStartedFromATapGivesItsDeepLinkToJs() {
        val launch = tap(pushed("t4"))
        // SoLoader's test mode lets MainActivity be set up under Robolectric without loading
        // native libraries.
        SoLoader.setInTestMode()
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()

        var given: Any? = "nothing"
        // The result comes through a callback, and given starts at a non-null value so that a
        // callback that never runs fails the check.
        SmartechReactNativeModule(ReactApplicationContext(app)).getDeepLinkUrl { given = it.single() }
        assertEquals("danamas://offers/t4", given)

        // After init with a launcher intent that carries no deep link, the module must report null
        // instead of the earlier deep link.
        SmartechReactNativeModule.init(Intent(Intent.ACTION_MAIN))
        SmartechReactNativeModule(ReactApplicationContext(app)).getDeepLinkUrl { given = it.single() }
        assertNull(given)
    }
}
