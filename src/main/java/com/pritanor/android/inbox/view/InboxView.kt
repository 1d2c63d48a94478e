/*
 * The screen side of the inbox: it shows or hides loading, shows a list that may be null and keeps
 * its presenter.
 */
package com.pritanor.android.inbox.view

import com.pritanor.android.notification.models.SMTNotificationData

interface InboxView {
    fun showLoading(show: Boolean)

    fun showNotifications(notifications: List<SMTNotificationData>?)

    fun setPresenter(presenter: InboxPresenter?)

    fun getPresenter(): InboxPresenter?
}
