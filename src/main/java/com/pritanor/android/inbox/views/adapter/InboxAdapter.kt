/*
 * Keeps the inbox messages in one list and picks a view kind for each from its type string, using
 * the NotificationType ordinal as the RecyclerView view type. New messages come in at the top
 * through addItems, and swiped ones go out through removeItem. Status changes go through a partial
 * bind that only redraws the read state. The list holds the same SMTNotificationData objects it is
 * given, so a status change also shows in them.
 */
package com.pritanor.android.inbox.views.adapter

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.inbox.carousel.BaseInboxView
import com.pritanor.android.inbox.carousel.InboxCarouselView
import com.pritanor.android.inbox.carousel.InboxGifMessageView
import com.pritanor.android.inbox.carousel.InboxImageMessageView
import com.pritanor.android.inbox.carousel.SimpleMessageView
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.models.SMTNotificationData

/**
 * The inbox list: one view per NotificationType, a plain message for an unknown type.
 */
class InboxAdapter(private val context: Context) : RecyclerView.Adapter<InboxAdapter.InboxViewHolder>() {

    private val notifications = mutableListOf<SMTNotificationData>()

    class InboxViewHolder(val view: BaseInboxView) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int): Int {
        val type = notifications[position].mNotificationType
        // An unknown or null type counts as simple; e.g. "gif" gives GIF, ordinal 2, which
        // onCreateViewHolder maps back.
        return (NotificationType.values().firstOrNull { it.type == type } ?: NotificationType.SIMPLE).ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InboxViewHolder =
        InboxViewHolder(
            when (NotificationType.values()[viewType]) {
                NotificationType.SIMPLE -> SimpleMessageView(context, null)
                NotificationType.IMAGE -> InboxImageMessageView(context, null)
                NotificationType.GIF -> InboxGifMessageView(context, null)
                NotificationType.CAROUSEL_LANDSCAPE, NotificationType.CAROUSEL_PORTRAIT -> InboxCarouselView(context, null)
            }.apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        )

    override fun onBindViewHolder(holder: InboxViewHolder, position: Int) {
        holder.view.setNotificationData(notifications[position])
    }

    /**
     * A status change only redraws the read state, so a playing GIF or a carousel's place stays.
     */
    override fun onBindViewHolder(holder: InboxViewHolder, position: Int, payloads: MutableList<Any>) {
        // Without the marker, as in a plain notifyItemChanged, the whole view is rebound.
        if (payloads.contains(STATUS_CHANGED)) holder.view.bindCommonViews() else onBindViewHolder(holder, position)
    }

    override fun getItemCount() = notifications.size

    fun getItem(position: Int): SMTNotificationData? = notifications.getOrNull(position)

    /**
     * Returns the adapter's own list, not a copy, so it changes with every add or remove.
     */
    fun getNotifications(): List<SMTNotificationData> = notifications

    fun removeItem(position: Int) {
        // A position outside the list, such as -1 from a swipe on a leaving item, is ignored.
        if (position !in notifications.indices) return
        notifications.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * -1, or any position outside the list, changes nothing.
     */
    fun updateItemNotificationStaus(position: Int, status: String) {
        val notification = getItem(position) ?: return
        notification.mStatus = status
        notifyItemChanged(position, STATUS_CHANGED)
    }

    /**
     * Adds the messages not already listed, at the top in the order given (the store's, newest
     * first).
     */
    fun addItems(items: List<SMTNotificationData>) {
        // Example: listed [B, A] and items [C, B] add only C, giving [C, B, A].
        val listed = notifications.map { it.mTrid }.toSet()
        val added = items.filter { it.mTrid !in listed }
        if (added.isEmpty()) return
        notifications.addAll(0, added)
        notifyItemRangeInserted(0, added.size)
    }

    companion object {
        private const val STATUS_CHANGED = "status"
    }
}
