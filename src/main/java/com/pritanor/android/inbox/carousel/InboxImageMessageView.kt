/*
 * Shows one inbox message with a still image: title, timestamp, text, up to three action buttons
 * and an image area. setNotificationData binds texts, action buttons and click listeners, then
 * calls loadMedia. loadMedia always shows the placeholder icon first, then either decodes the
 * image from mMediaLocalPath or shows a progress bar and downloads the media. The download
 * callback swaps in the returned notification data and decodes the image from its path. Taps on
 * the whole view and on each action button go to handleClick with the matching deeplink.
 */
package com.pritanor.android.inbox.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.media.MediaDownloader
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils

internal class InboxImageMessageView(
    context: Context,
    attrs: AttributeSet?
) : BaseInboxView(context, attrs) {

    private lateinit var mView: View

    init {
        // Load UI
        initView()
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        this.setData(notification)
        bindTexts()
        bindActionButtons()
        setClickListeners()
        bindCommonViews()
        loadMedia()
    }

    private fun initView() {
        mView = LayoutInflater.from(context)
            .inflate(R.layout.inbox_image_message_layout, this)

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        orientation = LinearLayout.VERTICAL
    }

    private fun bindTexts() {
        mView.findViewById<AppCompatTextView>(R.id.tv_image_title).text =
            mNotificationData.mTitle

        mView.findViewById<AppCompatTextView>(R.id.tv_image_timestamp).text =
            DateUtils.formatTimeStamp(mNotificationData.mPublishedTimeStamp)

        mView.findViewById<AppCompatTextView>(R.id.tv_image_message).text =
            mNotificationData.mMessage
    }

    /**
     * A null or empty list hides the whole action row. Otherwise all three slots are hidden first,
     * so slots this message does not fill keep no earlier text or visibility. The first three
     * actions then fill left, middle and right in order, and a fourth or later action has no slot
     * and is skipped. For two actions, left and middle show and right stays invisible.
     */
    private fun bindActionButtons() {
        if (mNotificationData.mActionButtonList.isNullOrEmpty()) {
            mView.findViewById<LinearLayout>(R.id.image_action_layout).visibility = View.GONE
        } else {
            mView.findViewById<LinearLayout>(R.id.image_action_layout).visibility = View.VISIBLE

            hideActionButtons()
            var index = 1
            mNotificationData.mActionButtonList?.forEach { action ->
                when (index) {
                    1 -> bindActionButton(R.id.tv_image_left_action, action)
                    2 -> bindActionButton(R.id.tv_image_middle_action, action)
                    3 -> bindActionButton(R.id.tv_image_right_action, action)
                }
                index++
            }
        }
    }

    /**
     * findViewById returns null when the id is not in the inflated layout, and then this action is
     * not bound. The listener captures this action's own deeplink.
     */
    private fun bindActionButton(actionButtonId: Int, actionData: SMTActionButtonData) {
        val actionTextView = mView.findViewById<AppCompatTextView>(actionButtonId)
        if (actionTextView != null) {
            actionTextView.text = actionData.actionName
            actionTextView.visibility = View.VISIBLE

            actionTextView.setOnClickListener {
                handleClick(actionData.actionDeeplink)
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each slot's space in the row.
     */
    private fun hideActionButtons() {
        mView.findViewById<AppCompatTextView>(R.id.tv_image_left_action).visibility =
            View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_image_middle_action).visibility =
            View.INVISIBLE
        mView.findViewById<AppCompatTextView>(R.id.tv_image_right_action).visibility =
            View.INVISIBLE
    }

    private fun setClickListeners() {
        mView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }
    }

    private fun showProgressBar() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        mView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }

    /**
     * mIsDownloadInProgress lives on the notification data and blocks a second request while one
     * is pending. mIsForInbox is set on every call, even when a download is already pending.
     */
    private fun downloadMedia() {
        mNotificationData.mIsForInbox = true
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            val mediaDownloader = MediaDownloader()
            mediaDownloader.download(context, mNotificationData, object : MediaDownloader.DownloadListener {
                override fun onDownloadSuccess(notification: SMTNotificationData) {
                    // Only a result for the message still shown is applied, and only in that case
                    // is the flag cleared here.
                    if (notification.mTrid == mNotificationData.mTrid) {
                        mNotificationData.mIsDownloadInProgress = false

                        // Hide loading progress
                        hideLoadingView()
                        // The assignment must come before setBitmapImage(true), which reads
                        // mMediaLocalPath from mNotificationData and asserts that it is non-null.
                        mNotificationData = notification
                        setBitmapImage(true)
                    }
                }

                override fun onDownloadFailure(notification: SMTNotificationData) {
                    // Cleared even when this view shows another message by now, so that message
                    // downloads again when it is shown.
                    notification.mIsDownloadInProgress = false
                    if (notification.mTrid == mNotificationData.mTrid) {
                        hideLoadingView()
                    }
                }
            })
        }
    }

    private fun loadMedia() {
        // The placeholder goes up first on every bind, so an image from a previously bound message
        // does not stay while this one downloads.
        setBitmapImage(false)
        if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            showProgressBar()
            downloadMedia()
        } else {
            hideLoadingView()
            setBitmapImage(true)
        }
    }

    /**
     * With true, it decodes the file at mMediaLocalPath, which must be non-null or the !! throws.
     * With false, it decodes the placeholder icon resource named in the notification options. Both
     * cases write into iv_image_view.
     */
    private fun setBitmapImage(imagePresent: Boolean) {
        if (imagePresent) {
            findViewById<AppCompatImageView>(R.id.iv_image_view).setImageBitmap(
                DateUtils.getBitmapFromPath(
                    mNotificationData.mMediaLocalPath!!
                )
            )
        } else {
            val nOptions = DateUtils.getNotificationOptions(context)
            findViewById<AppCompatImageView>(R.id.iv_image_view).setImageBitmap(
                DateUtils.getBitmapFromResource(
                    context,
                    DateUtils.getResourceId(nOptions.placeHolderIcon, context)
                )
            )
        }
    }

}
