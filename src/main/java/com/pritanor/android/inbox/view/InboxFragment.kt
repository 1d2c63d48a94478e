/*
 * Shows the inbox notifications in a RecyclerView whose InboxAdapter holds the list that every
 * position refers to. Swipe removal, read marking and broadcast lookups all index into that
 * adapter. onAttach stores the context that onCreateView, the receiver and onDestroy rely on.
 * onCreateView builds the list, creates the presenter and asks it to load. The presenter answers
 * through showLoading and showNotifications. A local broadcast receiver is registered in
 * onCreateView and unregistered in onDestroy. Through it, notifications clicked, dismissed or
 * refreshed elsewhere update the visible list.
 */
package com.pritanor.android.inbox.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pritanor.android.R
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.NotificationStore
import com.pritanor.android.event.EventTracker
import com.pritanor.android.inbox.utility.SpacingItemDecoration
import com.pritanor.android.inbox.utility.SwipeListener
import com.pritanor.android.inbox.utility.SwipeToDeleteCallback
import com.pritanor.android.inbox.carousel.ProgressDialogHelper
import com.pritanor.android.inbox.views.adapter.InboxAdapter
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.notification.payload.NotificationPayload

import java.lang.ref.WeakReference

class InboxFragment : Fragment(), InboxView {

    private lateinit var noMessageTextView: TextView
    private lateinit var rootView: View
    /**
     * Holds the context given in onAttach, so it must be set before onCreateView or onDestroy run,
     * or the lateinit access throws.
     */
    private lateinit var context: Context
    private lateinit var messageRecyclerView: RecyclerView
    private var loadingDialog: AlertDialog? = null
    private var presenter: InboxPresenter? = null

    /**
     * Defaults to false, which keeps the back view visible unless the arguments say otherwise.
     */
    private var disableBack: Boolean = false
    private var isScrolling: Boolean = false
    private lateinit var inboxMessageLayout: LinearLayout

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a present "disableBack" key changes the flag, so missing or null arguments keep the
        // default.
        arguments?.let { args ->
            if (args.containsKey("disableBack")) {
                disableBack = args.getBoolean("disableBack")
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, which is why the lint warning is suppressed; the view is
        // attached by the fragment when it is returned.
        rootView = inflater.inflate(R.layout.inbox_fragment_layout, null)
        noMessageTextView = rootView.findViewById(R.id.no_notification_text)
        messageRecyclerView = rootView.findViewById(R.id.notifications_list)
        inboxMessageLayout = rootView.findViewById(R.id.inbox_notifcation_layout)
        // The adapter must exist before loadInbox runs, because showNotifications casts it with a
        // non-safe cast and would fail on a null adapter.
        setupRecyclerView()
        setPresenter(InboxPresenterImpl(this, context))
        getPresenter()?.loadInbox()
        registerReceiverForActions()
        disableBackButtonPresses()
        return rootView
    }

    /**
     * Created once per fragment so the same instance can be registered and later unregistered.
     */
    private val inboxReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SMTLogger.d("receiver", "Got message and action is " + intent.action + ": ")
            handleBroadcastIntent(context, intent)
        }
    }

    override fun onDestroy() {
        // Matches the registration in registerReceiverForActions; without it the receiver would
        // keep touching views after the fragment is gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(inboxReceiver)
        messageRecyclerView.clearOnScrollListeners()
        super.onDestroy()
    }

    /**
     * Sets up the recycler view's layout, adapter, read tracking and swipe-to-delete
     */
    private fun setupRecyclerView() {
        messageRecyclerView.layoutManager = LinearLayoutManager(context)
        val spacing = SpacingItemDecoration(20)
        messageRecyclerView.addItemDecoration(spacing)
        messageRecyclerView.adapter = InboxAdapter(context)

        messageRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> isScrolling = true
                    // Marking waits until a scroll settles, so items that only pass by during a
                    // fling are not marked.
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isScrolling = false
                        markVisibleItemsRead()
                    }
                }
            }
        })
        // Marks the first page read after the first layout, then removes itself so it runs only
        // once.
        messageRecyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                markVisibleItemsRead()
                messageRecyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // The non-null assertion below throws if the drawable cannot be loaded.
        val deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)
        val swipeToDeleteCallback =
            SwipeToDeleteCallback(object : SwipeListener {
                override fun onSwiped(position: Int) {
                    // A user swipe passes true, so a tracking call is sent for the removed item.
                    removeItem(position, true)
                }
            }, deleteIcon!!)
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(messageRecyclerView)

        //Below method improves the scroll performance for recycler view.
        messageRecyclerView.setHasFixedSize(true)
        messageRecyclerView.setItemViewCacheSize(25)
    }

    /**
     * Hides the back button when back is disabled, shows it otherwise
     */
    private fun disableBackButtonPresses() {
        if (disableBack)
            rootView.findViewById<RelativeLayout>(R.id.ivBack).visibility = View.GONE
        else
            rootView.findViewById<RelativeLayout>(R.id.ivBack).visibility = View.VISIBLE
    }

    /**
     * Ranks statuses so markItemAsRead can tell unread items apart; unknown or empty statuses rank
     * as delivered (1), e.g. "viewed" gives 2 and is left alone.
     */
    private fun getStatusPriority(status: String): Int {
        return when (status) {
            AppInboxDao.deliveredStatus -> 1
            AppInboxDao.viewedStatus -> 2
            AppInboxDao.clickedStatus -> 3
            AppInboxDao.dismissedStatus -> 4
            else -> 1
        }
    }

    /**
     * Uses the local broadcast manager, so only broadcasts sent inside this app process reach the
     * receiver.
     */
    private fun registerReceiverForActions() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.smartech.EVENT_PN_CLICKED")
        intentFilter.addAction("com.smartech.EVENT_PN_DISMISSED")
        intentFilter.addAction("com.smartech.EVENT_INBOX_REFRESH")
        LocalBroadcastManager.getInstance(context).registerReceiver(inboxReceiver, intentFilter)
    }

    /**
     * Broadcast-driven removals pass false, so only swipes make a tracking call. The item is read
     * before removal because afterwards the position points at a different item.
     */
    private fun removeItem(position: Int, fireEvent: Boolean) {
        if (fireEvent) {
            val notificationData = (messageRecyclerView.adapter as? InboxAdapter)?.getItem(position)
            notificationData?.let {
                EventTracker.with(context).trackNotificationEvents(it.mTrid, null, 4)
            }
        }
        (messageRecyclerView.adapter as? InboxAdapter)?.removeItem(position)
        (messageRecyclerView.adapter as? InboxAdapter)?.let {
            // Keeps the heading count equal to what is left in the adapter.
            updateAllNotificationsTitle(it.itemCount)
        }
    }

    private fun markItemAsRead(notificationData: SMTNotificationData, position: Int) {
        // Only items ranked 1 (delivered, unknown or null status) are changed, and each change
        // updates the adapter row, the model object and the tracker.
        if (getStatusPriority(notificationData.mStatus ?: "") <= 1) {
            (messageRecyclerView.adapter as? InboxAdapter)?.updateItemNotificationStaus(position, AppInboxDao.viewedStatus)
            // Setting the status on the object itself makes later passes over the same item rank
            // it as 2 and skip it, so it is tracked once.
            notificationData.mStatus = AppInboxDao.viewedStatus
            EventTracker.with(context).trackNotificationEvents(notificationData.mTrid, null, 2)
        }
    }


    /**
     * Any existing dialog is hidden first, so loadingDialog only ever refers to the latest one.
     */
    override fun showLoading(show: Boolean) {
        if (show) {
            ProgressDialogHelper.hide(loadingDialog)
            loadingDialog = ProgressDialogHelper.show(context, getString(R.string.loading))
        } else
            loadingDialog?.run {
                ProgressDialogHelper.hide(this)
            }
    }

    override fun showNotifications(notifications: List<SMTNotificationData>?) {
        // Runs on the UI thread, so callers on other threads can use it; if the fragment has no
        // activity, nothing is shown.
        activity?.runOnUiThread(Runnable {
            showLoading(false)
            // A null or empty list shows the empty-state text and hides the list layout.
            if (notifications != null && notifications.size > 0) {
                setViewGone(noMessageTextView)
                setViewVisible(inboxMessageLayout)
                updateAllNotificationsTitle(notifications.size)
                (messageRecyclerView.adapter as InboxAdapter).addItems(notifications)
                (messageRecyclerView.adapter as InboxAdapter).notifyDataSetChanged()
            } else {
                setViewVisible(noMessageTextView)
                setViewGone(inboxMessageLayout)
            }
        })
    }

    override fun setPresenter(presenter: InboxPresenter?) {
        this.presenter = presenter
    }

    override fun getPresenter(): InboxPresenter? {
        return presenter
    }

    private fun updateAllNotificationsTitle(notificationCount: Int) {
        val allMessages = rootView.findViewById<TextView>(R.id.all_notiications)
        // The count is formatted into the string resource, e.g. 3 becomes "3" in the heading.
        val notifications = String.format(getString(R.string.all_notifications), notificationCount.toString())
        allMessages.text = notifications
    }

    private fun setViewGone(view: View) {
        view.visibility = View.GONE
    }

    private fun setViewVisible(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun handleBroadcastIntent(context: Context, intent: Intent) {
        // A refresh reloads from the store and adds the result to the adapter. The other two
        // actions find the affected item by its trid.
        when {
            "com.smartech.EVENT_INBOX_REFRESH" == intent.action -> {
                val result = NotificationStore.getInstance(WeakReference(context)).getNotifications(2)
                // An empty or null result leaves the current views untouched.
                if (result != null && result.size > 0){
                    setViewGone(noMessageTextView)
                    setViewVisible(inboxMessageLayout)
                    (messageRecyclerView.adapter as? InboxAdapter)?.addItems(result)
                    (messageRecyclerView.adapter as? InboxAdapter)?.let { updateAllNotificationsTitle(it.itemCount) }
                }
            }
            else -> {
                val parcelable = intent.extras?.getParcelable<Parcelable>("notificationParcel")
                // Either parcel type yields its trid; anything else yields an empty string, which
                // findPositionByTrid treats as not found.
                val trid: String? = when (parcelable) {
                    is SMTNotificationData -> parcelable.mTrid
                    is NotificationPayload -> parcelable.getTrid()
                    else -> ""
                }
                val position = findPositionByTrid(trid)
                when (intent.action) {
                    "com.smartech.EVENT_PN_CLICKED" -> (messageRecyclerView.adapter as? InboxAdapter)?.updateItemNotificationStaus(position, AppInboxDao.clickedStatus)
                    "com.smartech.EVENT_PN_DISMISSED" -> {
                        // A dismissal is ignored when the item is not in the list (position -1).
                        if (position > -1) removeItem(position, false)
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first index whose mTrid equals trid. It returns -1 for a null or
     * empty trid, a missing adapter or no match.
     */
    private fun findPositionByTrid(trid: String?): Int {
        if (trid == null || trid.isEmpty()) {
            return -1
        }
        val notifications = (messageRecyclerView.adapter as? InboxAdapter)?.getNotifications()
        notifications?.let {
            for (i in 0..(it.size - 1)) {
                if (trid == it.get(i).mTrid) {
                    return i
                }
            }
        }
        return -1
    }

    private fun markVisibleItemsRead() {
        val linearLayoutManager = messageRecyclerView.layoutManager as? LinearLayoutManager
        // Only fully visible rows count, e.g. rows 2 to 5 fully shown with 1 and 6 cut off gives
        // the range 2..5. A layout manager of another type falls back to 0..0.
        val firstVisibleItem = linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
        val lastVisibleItem = linearLayoutManager?.findLastCompletelyVisibleItemPosition() ?: 0

        for (i in firstVisibleItem..lastVisibleItem) {
            (messageRecyclerView.adapter as? InboxAdapter)?.getItem(i)?.let {
                markItemAsRead(it, i)
            }
        }
    }
}
