/*
 * Decides whether the inbox comes straight from the local store or from a fetch, and reports the
 * result to the view. When online, the store is read and a non-empty list is shown at once. An
 * empty list, or being offline, shows loading and starts a fetch instead. The fetch callbacks
 * toggle loading and, on success, re-read the store.
 */
package com.pritanor.android.inbox.view

import android.content.Context

import com.pritanor.android.database.NotificationStore
import com.pritanor.android.inbox.data.NotificationFetcher
import com.pritanor.android.listeners.SMTInboxCallback
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.ConnectivityChecker

import java.lang.ref.WeakReference

class InboxPresenterImpl(
    val view: InboxView,
    val context: Context): InboxPresenter {

    var notifications: List<SMTNotificationData>? = null

    override fun loadInbox() {
        // A network state of 0 counts as offline, and the store is then not read at all.
        val isOffline = ConnectivityChecker.getInstance(WeakReference(context)).getNetworkState() == 0
        if(!isOffline)
            notifications = NotificationStore.getInstance(WeakReference(context)).getNotifications(2)
        // While online, a null store result goes to the else branch, so the view gets null and
        // shows its empty state.
        if ((notifications != null && notifications!!.isEmpty()) ||
            isOffline) {
            view.showLoading(true)
            fetchInbox()
        }
        else
            view.showNotifications(notifications)
    }

    /**
     * Fetches the inbox items and passes the stored ones to the view
     */
    private fun fetchInbox() {
        NotificationFetcher.getInstance(WeakReference(context)).fetchInbox(object : SMTInboxCallback{
            override fun onInboxFail() {
                view.showLoading(false)
            }
            override fun onInboxProgress() {
                view.showLoading(true)
            }
            override fun onInboxSuccess(response: List<SMTNotificationData>?) {
                view.showLoading(false)
                // Shows what the store now holds rather than the response argument.
                notifications = NotificationStore.getInstance(WeakReference(context)).getNotifications(2)
                view.showNotifications(notifications)
            }
        }, 2 )
    }
}
