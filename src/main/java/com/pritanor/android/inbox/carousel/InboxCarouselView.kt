/*
 * Renders an inbox notification's carousel, either as a landscape strip showing one item or as a
 * portrait page showing two items side by side. setNotificationData is the entry point. It resets
 * the shared state, clears old children and inflates one layout chosen by the notification type.
 * It then calls refreshCarousel, which shows placeholders and either starts a media download or
 * loads the locally saved images. currentIndex is shared by every helper: landscape arrows move it
 * by one, portrait arrows by two, and both wrap around the list. A download callback updates the
 * view only when its mTrid still matches the notification currently bound.
 */
package com.pritanor.android.inbox.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pritanor.android.R
import com.pritanor.android.media.MediaDownloader
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.NotificationType
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils

class InboxCarouselView(context: Context, attributeSet: AttributeSet?) :
    BaseInboxView(context, attributeSet) {
    /**
     * Index into mCarouselList of the landscape item on screen, or of the left item of the
     * portrait page; setNotificationData sets it back to 0 for every notification.
     */
    private var currentIndex: Int = 0
    /**
     * Chooses which layout reference the loading, image and progress helpers touch; the other
     * lateinit field may be uninitialized or left from an earlier notification.
     */
    private var isPortrait: Boolean = false
    private lateinit var landscapeView: View
    private lateinit var portraitView: View

    private fun hideLoadingViews() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.GONE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.GONE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carouel_loading_progressBar).visibility =
                View.GONE
        }
    }

    /**
     * Steps back one item and wraps from the first to the last, e.g. with 3 items index 0 becomes
     * 2.
     */
    private fun showPreviousItem() {

        resetClickAction()
        if (currentIndex != 0) {
            --currentIndex
        } else currentIndex = mNotificationData.mCarouselList!!.size - 1

        setLandscapeViewDetails(mNotificationData.mCarouselList!![currentIndex])
    }

    /**
     * Steps forward one item and wraps from the last to the first, e.g. with 3 items index 2
     * becomes 0.
     */
    private fun showNextItem() {

        resetClickAction()
        if (currentIndex == mNotificationData.mCarouselList!!.size - 1) {
            currentIndex = 0
        } else ++currentIndex

        setLandscapeViewDetails(mNotificationData.mCarouselList!![currentIndex])
    }

    private fun showPreviousPage() {
        // Get the index of the first item in the previous page
        var newPosition: Int = currentIndex - 2
        // Kotlin's % keeps the sign of the dividend, so the next line lifts a negative result into
        // range; with 3 items and currentIndex 0, -2 % 3 is -2, plus 3 gives 1, and the page shows
        // items 1 and 2.
        newPosition %= mNotificationData.mCarouselList!!.size
        if (newPosition < 0) newPosition += mNotificationData.mCarouselList!!.size

        resetClickAction()

        // The right slot wraps to the start when the left item is the last one, e.g. with 5 items
        // a page starting at 4 shows items 4 and 0.
        var secondIndex: Int = newPosition + 1

        if (secondIndex == mNotificationData.mCarouselList!!.size) {
            secondIndex = 0
        }
        currentIndex = newPosition
        val leftItem: SMTCarouselItemData = mNotificationData.mCarouselList!![newPosition]
        val rightItem: SMTCarouselItemData = mNotificationData
            .mCarouselList!![secondIndex]
        updatePortraitItems(leftItem, rightItem)
    }

    private fun showNextPage() {

        resetClickAction()

        // Moves forward a whole page and wraps: with 5 items and currentIndex 4, (4 + 2) % 5 is 1,
        // so the page shows items 1 and 2; with 3 items from 0 it shows 2 and 0.
        val newPosition: Int = (currentIndex + 2) % mNotificationData.mCarouselList!!.size
        var secondIndex = newPosition + 1

        if (secondIndex > (mNotificationData.mCarouselList!!.size - 1)) secondIndex = 0

        currentIndex = newPosition
        updatePortraitItems(
            mNotificationData.mCarouselList!![newPosition],
            mNotificationData.mCarouselList!![secondIndex]
        )
    }

    // Set on click action on landscape carousel
    private fun setLandscapeClickListener() {
        // The lambda reads mNotificationData when tapped, so it uses the object a successful
        // download swapped in later.
        landscapeView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }
    }

    private fun inflateLandscapeView() {
        // inflate with a non-null root attaches the layout to this view and returns that root, so
        // landscapeView is this view and lookups search whatever is inflated into it.
        landscapeView = LayoutInflater.from(context)
            .inflate(R.layout.inbox_carousel_landscape_layout, this)

        bindCommonViews()

        // Set click listener
        setLandscapeClickListener()

        // Set title
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_title).text =
            mNotificationData.mTitle
        // Set sub-title
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_content).text =
            mNotificationData.mMessage
        // Set time
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_time).text =
            DateUtils.formatTimeStamp(mNotificationData.mPublishedTimeStamp)

        // Shows the item at currentIndex, which is 0 here because setNotificationData reset it.
        setLandscapeViewDetails(mNotificationData.mCarouselList!![currentIndex])

        // Arrows get listeners only when there is more than one item to step through; otherwise
        // they are disabled.
        if (mNotificationData.mCarouselList!!.size > 1) {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow)
                .setOnClickListener {
                    showPreviousItem()
                }
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow)
                .setOnClickListener {
                    showNextItem()
                }
        } else {
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_left_arrow).isEnabled =
                false
            landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_right_arrow).isEnabled =
                false
        }
    }

    private fun inflatePortraitView() {

        portraitView = LayoutInflater.from(context)
            .inflate(R.layout.inbox_carousel_portrait_layout, this)

        bindCommonViews()

        // Set title
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_title).text =
            mNotificationData.mTitle
        // Set sub-title
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_content).text =
            mNotificationData.mMessage
        // Set time
        portraitView.findViewById<TextView>(R.id.tv_portrait_carousel_time).text =
            DateUtils.formatTimeStamp(mNotificationData.mPublishedTimeStamp)

        // Non-null here, because setNotificationData inflates only when mCarouselList is non-null
        // and not empty.
        val cItemList = mNotificationData.mCarouselList!!

        // A page shows the item at currentIndex and the one after it; with a single item the
        // second slot is empty.
        val leftItem = if (currentIndex < cItemList.size) {
            cItemList[currentIndex]
        } else null

        val rightItem = if ((currentIndex + 1) < cItemList.size) {
            cItemList[currentIndex + 1]
        } else null

        updatePortraitItems(leftItem, rightItem)

        // A page holds two items, so paging needs at least three; with one or two items everything
        // already fits on the first page.
        if (cItemList.size > 2) {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow)
                .setOnClickListener {
                    showPreviousPage()
                }
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow)
                .setOnClickListener {
                    showNextPage()
                }
        } else {
            portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_arrow).isEnabled =
                false
            portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_arrow).isEnabled =
                false
        }
    }

    private fun showLoading() {
        if (isPortrait) {
            portraitView.findViewById<ProgressBar>(R.id.left_loading_progressBar).visibility =
                View.VISIBLE
            portraitView.findViewById<ProgressBar>(R.id.right_loading_progressBar).visibility =
                View.VISIBLE
        } else {
            landscapeView.findViewById<ProgressBar>(R.id.landscape_carouel_loading_progressBar).visibility =
                View.VISIBLE
        }
    }

    /**
     * Fills the landscape image, title and description for one item; used both on inflation and by
     * the arrows.
     */
    private fun setLandscapeViewDetails(carouselItem: SMTCarouselItemData) {
        loadImages(true, carouselItem, null)

        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_title).text =
            carouselItem.imgTitle
        landscapeView.findViewById<TextView>(R.id.tv_landscape_carousel_image_description).text =
            carouselItem.imgMsg
    }

    override fun setNotificationData(notification: SMTNotificationData) {
        // Reset before anything else so the index and orientation of a notification shown earlier
        // in this view do not carry over.
        currentIndex = 0
        isPortrait = false
        // The layouts inflate into this view, so the previous notification's layout goes first.
        removeAllViews()

        // Everything below reads mNotificationData rather than the parameter.
        setData(notification)

        // A null list and an empty list both only log an error; nothing is inflated, so the view
        // stays empty after removeAllViews.
        if (mNotificationData.mCarouselList == null) {
            SMTLogger.e("SMTInboxCarouselView", "No carousel item to display")
        } else if (mNotificationData.mCarouselList!!.size > 0) {
            // Any type other than CAROUSEL_PORTRAIT gets the landscape layout.
            if (notification.mNotificationType == NotificationType.CAROUSEL_PORTRAIT.type) {
                isPortrait = true
                inflatePortraitView()
            } else {
                isPortrait = false
                inflateLandscapeView()
            }
            refreshCarousel()
        } else {
            SMTLogger.e("SMTInboxCarouselView", "No carousel item to display")
        }
    }

    /**
     * Placeholders are drawn first. Then, if any item lacks a local file, the progress bars are
     * shown and a download starts; otherwise the saved bitmaps replace the placeholders and the
     * progress bars are hidden.
     */
    private fun refreshCarousel() {
        val adjacentItems = getAdjacentItems(mNotificationData)
        adjacentItems?.run {
            loadImages(
                false, adjacentItems.first, adjacentItems.second
            )
        }
        // Checks every item in the list, not just the visible ones, so one missing file is enough
        // to trigger a download.
        if (!isMediaDownloaded()) {
            showLoading()
            downloadMedia()
        } else {
            adjacentItems?.run {
                loadImages(
                    true, adjacentItems.first, adjacentItems.second
                )
            }
            hideLoadingViews()
        }
    }


    /**
     * This method is to download carousel media and update the view with downloaded images
     */
    private fun downloadMedia() {
        mNotificationData.mIsForInbox = true
        // The in-progress flag lives on the notification object rather than on this view, so
        // refreshing the same object again does not start a second download.
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            val downloader = MediaDownloader()
            downloader.download(
                context,
                mNotificationData,
                object : MediaDownloader.DownloadListener {
                    override fun onDownloadSuccess(notification: SMTNotificationData) {
                        // The callback may arrive after this view was rebound to another
                        // notification; comparing mTrid keeps a late result from drawing over the
                        // newer one.
                        if (notification.mTrid == mNotificationData.mTrid) {
                            mNotificationData.mIsDownloadInProgress = false
                            // The returned object carries the local paths that the
                            // loadImages(true, ...) call below decodes.
                            mNotificationData = notification

                            // currentIndex is read when the callback runs, so the images loaded
                            // belong to whatever page is on screen at that moment.
                            val adjacentItems = getAdjacentItems(mNotificationData)
                            adjacentItems?.run {
                                loadImages(
                                    true, adjacentItems.first, adjacentItems.second
                                )
                            }
                            hideLoadingViews()
                        }
                    }

                    override fun onDownloadFailure(notification: SMTNotificationData) {
                        // Clearing the flag lets a later refresh start the download again, even
                        // when this view shows another notification by now.
                        notification.mIsDownloadInProgress = false
                        if (notification.mTrid == mNotificationData.mTrid) {
                            hideLoadingViews()
                        }
                    }
                })
        }

    }

    /**
     * Called before every navigation step, with null in place of a deep link.
     */
    private fun resetClickAction() {
        handleClick(null)
    }

    private fun isMediaDownloaded(): Boolean {
        // A null list counts as downloaded, and an empty list falls through to true, so neither
        // case starts a download.
        val cItemList = mNotificationData.mCarouselList ?: return true
        for (item in cItemList) {
            if (item.mMediaLocalPath.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    private fun bindItemClickListeners(
        leftItem: SMTCarouselItemData?,
        rightItem: SMTCarouselItemData?
    ) {

        // A tap outside either item column passes the notification's deep link to handleClick.
        portraitView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }

        // A null item leaves that column's existing listener in place; updatePortraitItems hides
        // the right column in that case, and an invisible view receives no taps.
        if (leftItem != null) portraitView.findViewById<LinearLayout>(R.id.ll_portrait_left_item_layout)
            .setOnClickListener(
                PortraitItemClickListener(leftItem, this)
            )

        if (rightItem != null) portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout)
            .setOnClickListener(
                PortraitItemClickListener(rightItem, this)
            )
    }

    private fun updatePortraitItems(
        leftItem: SMTCarouselItemData?,
        rightItem: SMTCarouselItemData?
    ) {
        bindItemClickListeners(leftItem, rightItem)
        // Text is set only for present items. The right column is made INVISIBLE rather than GONE,
        // so it still takes up its space in the layout.
        loadImages(true, leftItem, rightItem)
        if (leftItem != null) {
            portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_title).text =
                leftItem.imgTitle
            portraitView.findViewById<TextView>(R.id.tv_portrait_left_carousel_content).text =
                leftItem.imgMsg
        }
        if (rightItem != null) {
            portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_title).text =
                rightItem.imgTitle
            portraitView.findViewById<TextView>(R.id.tv_portrait_right_carousel_content).text =
                rightItem.imgMsg
        }

        if (rightItem == null) {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                View.INVISIBLE
        } else {
            portraitView.findViewById<LinearLayout>(R.id.ll_portrait_right_carousel_layout).visibility =
                View.VISIBLE
        }
    }

    private fun getAdjacentItems(notificationData: SMTNotificationData): Pair<SMTCarouselItemData?, SMTCarouselItemData?>? {
        // Both callers pass mNotificationData itself, so this comparison matches and a pair is
        // returned.
        if (notificationData.mTrid == mNotificationData.mTrid) {
            val firstItem = mNotificationData.mCarouselList?.get(currentIndex)
            var secondItem: SMTCarouselItemData? = null
            // The second item is taken only in portrait and does not wrap, unlike page navigation:
            // with 3 items and currentIndex 2, the pair is (item 2, null).
            if (isPortrait && currentIndex + 1 < mNotificationData.mCarouselList!!.size) {
                secondItem = mNotificationData.mCarouselList?.run {
                    get(currentIndex + 1)
                }
            }
            return Pair(firstItem, secondItem)
        }
        return null
    }

    private fun loadImages(
        loadFromLocal: Boolean,
        firstItem: SMTCarouselItemData?,
        secondItem: SMTCarouselItemData?
    ) {

        // When true, each non-null item's saved file is decoded into its slot. When false, the
        // items are ignored and every slot of the current layout gets the placeholder.
        if (loadFromLocal) {
            if (isPortrait) {
                firstItem?.run {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                        .setImageBitmap(DateUtils.getBitmapFromPath(firstItem.mMediaLocalPath!!))
                }

                secondItem?.run {
                    portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                        .setImageBitmap(DateUtils.getBitmapFromPath(secondItem.mMediaLocalPath!!))
                }
            } else {
                firstItem?.run {
                    landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                        .setImageBitmap(DateUtils.getBitmapFromPath(mMediaLocalPath!!))
                }
            }
        } else {
            // The placeholder is a resource name from the notification options, turned into a
            // resource id before decoding.
            val notificationOptions = DateUtils.getNotificationOptions(context)
            if (isPortrait) {
                portraitView.findViewById<ImageView>(R.id.iv_portrait_left_carousel_image)
                    .setImageBitmap(
                        DateUtils.getBitmapFromResource(
                            context, DateUtils.getResourceId(
                                notificationOptions.placeHolderIcon, context
                            )
                        )
                    )
                portraitView.findViewById<ImageView>(R.id.iv_portrait_right_carousel_image)
                    .setImageBitmap(
                        DateUtils.getBitmapFromResource(
                            context, DateUtils.getResourceId(
                                notificationOptions.placeHolderIcon, context
                            )
                        )
                    )
            } else {
                landscapeView.findViewById<ImageView>(R.id.iv_landscape_carousel_image)
                    .setImageBitmap(
                        DateUtils.getBitmapFromResource(
                            context, DateUtils.getResourceId(
                                notificationOptions.placeHolderIcon, context
                            )
                        )
                    )
            }
        }
    }
}
