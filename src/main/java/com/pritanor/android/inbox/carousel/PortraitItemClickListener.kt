/*
 * Routes a tap on one carousel item to its message view's handleClick, recording the click for the
 * whole message.
 */
package com.pritanor.android.inbox.carousel

import android.view.View
import com.pritanor.android.notification.models.SMTCarouselItemData

/**
 * A tap on a portrait carousel item opens that item's deep link.
 */
class PortraitItemClickListener(private val item: SMTCarouselItemData, private val view: BaseInboxView) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        view.handleClick(item.imgDeeplink)
    }
}
