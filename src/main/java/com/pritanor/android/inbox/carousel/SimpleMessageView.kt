/*
 * Shows one inbox message as a vertical list item with a title, a formatted timestamp, the message
 * text and up to three action buttons. The layout is inflated into this view when it is
 * constructed. Later, setNotificationData hands the notification to the base class and then fills
 * in the text, the buttons and the click handlers. A tapped action button passes its own deeplink
 * to handleClick, and a tap elsewhere on the item passes the message's deeplink.
 */
package com.pritanor.android.inbox.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils

class SimpleMessageView(context: Context, attrs: AttributeSet?) :
    BaseInboxView(context, attrs) {
    /**
     * Set once in init. inflate with this as the root attaches the layout and returns the root, so
     * this holds the view itself.
     */
    private lateinit var mView: View

    init {
        inflateView(context)
    }

    private fun inflateView(context: Context?) {
        mView = LayoutInflater.from(context)
            .inflate(R.layout.inbox_simple_message_layout, this)
        // Fills the parent's width and wraps the content's height, so each message takes its
        // text's height in a vertical list.
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orientation = VERTICAL
    }

    /**
     * INVISIBLE rather than GONE, so unused button slots still keep their space in actionLayout.
     */
    private fun hideActionViews() {
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_left_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_middle_action).visibility = View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_right_action).visibility = View.INVISIBLE
    }

    /**
     * Buttons fill the slots in list order, and any past the third are ignored. With two buttons,
     * left and middle show and right stays invisible. With a null or empty list, the whole action
     * row is GONE.
     */
    private fun bindActionButtons() {
        if (!mNotificationData.mActionButtonList.isNullOrEmpty()) {
            mView.findViewById<LinearLayout>(R.id.actionLayout).visibility = View.VISIBLE
            hideActionViews()
            var count = 0
            mNotificationData.mActionButtonList?.forEach {
                count++
                when (count) {
                    1 -> bindActionButton(R.id.tv_simple_left_action, it)
                    2 -> bindActionButton(
                        R.id.tv_simple_middle_action,
                        it
                    )
                    3 -> bindActionButton(R.id.tv_simple_right_action, it)
                }
            }
        } else {
            mView.findViewById<LinearLayout>(R.id.actionLayout).visibility = View.GONE
        }
    }

    private fun bindActionButton(id: Int, actionButtonData: SMTActionButtonData) {
        val actionTextView = mView.findViewById<AppCompatTextView>(id)
        // findViewById may return null. If it does, the binding is skipped rather than throwing.
        actionTextView?.run {
            text = actionButtonData.actionName
            visibility = View.VISIBLE
            setOnClickListener {
                handleClick(actionButtonData.actionDeeplink)
            }
        }
    }

    private fun setDeeplinkOnClick() {
        mView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }
    }

    private fun bindContent() {
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_title).text =
            mNotificationData.mTitle
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_timestamp).text =
            DateUtils.formatTimeStamp(mNotificationData.mPublishedTimeStamp)
        mView.findViewById<AppCompatTextView>(R.id.tv_simple_message).text =
            mNotificationData.mMessage
    }

    /**
     * super.setData runs first, and each bind step after it reads mNotificationData.
     */
    override fun setNotificationData(notification: SMTNotificationData) {
        super.setData(notification)
        bindContent()
        bindActionButtons()
        setDeeplinkOnClick()
        bindCommonViews()
    }

}
