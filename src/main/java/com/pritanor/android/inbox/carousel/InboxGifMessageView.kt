/*
 * Shows one inbox message with a GIF: title, timestamp, text and an image area. The image area
 * starts with a placeholder, then shows the GIF's first frame as a still preview, and plays the
 * GIF through once when the play icon is tapped. setNotificationData binds texts and listeners,
 * then calls bindMedia, which either downloads the media through MediaDownloader or, when a local
 * path is already set, loads the preview. Each GifLoader run reports frames to a listener, and
 * showFrame posts every frame to the main looper. gifLoader and currentBitmap are the state shared
 * by the preview, the play toggle and the stop steps.
 */
package com.pritanor.android.inbox.carousel

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.pritanor.android.R
import com.pritanor.android.media.MediaDownloader
import com.pritanor.android.media.file.MediaFileHelper
import com.pritanor.android.notification.SMTNotificationOptions
import com.pritanor.android.notification.gif.GifLoader
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils

internal class InboxGifMessageView(
    context: Context,
    attrs: AttributeSet?
) : BaseInboxView(context, attrs) {

    private lateinit var imageInboxView : View
    private lateinit var gifImageView: AppCompatImageView
    /**
     * Null whenever no GIF is running. Every stop path clears it, and toggleGifPlayback treats
     * null as not playing.
     */
    private var gifLoader: GifLoader? = null

    private lateinit var options: SMTNotificationOptions
    /**
     * Frame shown again when a tap stops playback. It starts as the placeholder decoded in init
     * and is replaced by the first frame that each preview load delivers.
     */
    private var currentBitmap: Bitmap?
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * initView must run first because it inflates the layout and finds gifImageView, which later
     * steps write to.
     */
    init {
        // Load UI
        initView()

        // preload icon
        options = DateUtils.getNotificationOptions(context)
        currentBitmap = DateUtils.getBitmapFromResource(
            context,
            DateUtils.getResourceId(options.placeHolderIcon, context)
        )
    }

    private fun initView() {
        imageInboxView = LayoutInflater.from(context)
            .inflate(R.layout.inbox_gif_message_layout, this)

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        orientation = LinearLayout.VERTICAL

        gifImageView = findViewById(R.id.iv_gif_image_view)
    }

    private fun startGifLoading() {
        loadGif(true)
    }

    private fun setClickListeners() {
        imageInboxView.setOnClickListener {
            handleClick(mNotificationData.mDeepLinkPath)
        }

        findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).setOnClickListener {
           toggleGifPlayback()
        }
    }

    private fun bindTexts() {
        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_title).text = mNotificationData.mTitle
        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_timestamp).text =
            DateUtils.formatTimeStamp(mNotificationData.mPublishedTimeStamp)

        imageInboxView.findViewById<AppCompatTextView>(R.id.tv_gif_message).text = mNotificationData.mMessage
    }

    /**
     * bindMedia comes last, once texts and listeners are bound, and it stops any GIF still running
     * before the new media is handled.
     */
    override fun setNotificationData(notification: SMTNotificationData) {
        this.setData(notification)
        bindTexts()
        setClickListeners()
        bindCommonViews()
        bindMedia()
    }

    private fun showProgressBar() {
        imageInboxView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        imageInboxView.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }

    private fun bindMedia() {
        // A GIF still playing for the previously bound message would keep drawing into this view.
        gifLoader?.stop()
        gifLoader = null
        val nOptions = DateUtils.getNotificationOptions(context)
        // The placeholder goes up with the play icon hidden before either branch, so a frame from
        // an earlier message does not stay while the new media downloads or loads.
        showFrame(DateUtils.getBitmapFromResource(context, DateUtils.getResourceId(nOptions.placeHolderIcon, context)), false)
        // A null or empty local path means the GIF is not on disk yet, so it is fetched. Otherwise
        // the first frame is loaded as a preview.
        if (mNotificationData.mMediaLocalPath.isNullOrEmpty()) {
            showProgressBar()
            downloadMedia()
        } else {
            hideLoadingView()
            loadGif(true)
        }
    }

    private fun downloadMedia() {
        mNotificationData.mIsForInbox = true
        // The flag lives on the notification data. It blocks a second download while one is
        // pending and is cleared on success for the matching mTrid, or on failure.
        if (!mNotificationData.mIsDownloadInProgress) {
            mNotificationData.mIsDownloadInProgress = true
            val mediaDownloader = MediaDownloader()
            mediaDownloader.download(context, mNotificationData, object : MediaDownloader.DownloadListener {
                override fun onDownloadSuccess(notification: SMTNotificationData) {
                    // A result for a different mTrid belongs to a message this view no longer
                    // shows, so the view is left untouched.
                    if (notification.mTrid == mNotificationData.mTrid) {
                        mNotificationData.mIsDownloadInProgress = false

                        // Hide loading progress
                        hideLoadingView()
                        setData(notification)
                        // Runs loadGif(true), which shows only the first frame, with the play icon
                        // visible.
                        startGifLoading()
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

    private fun toggleGifPlayback() {
        handleClick(null)
        // Stopping shows currentBitmap with the play icon. setPlayIconVisible(true) below runs at
        // once while showFrame's update is posted, and both leave the icon visible.
        if (gifLoader != null && gifLoader?.isPlaying() == true) {
            showFrame(currentBitmap, true)

            gifLoader?.stop()
            gifLoader = null
            setPlayIconVisible(true)
        } else {
            // Otherwise the icon hides and loadGif(false) plays the frames. Its listener stops the
            // run at the last frame and shows the icon again.
            setPlayIconVisible(false)
            // start
            loadGif(false)
        }
    }

    private fun showFrame(bitmap: Bitmap?, play: Boolean) {
        // Posting keeps image and icon updates on the main looper whichever thread calls this, and
        // applies them in the order they were posted.
        mainHandler.post {
            gifImageView.setImageBitmap(bitmap)
            setPlayIconVisible(play)
        }
    }

    /**
     * A new GifLoader is made on each call and replaces the held reference. With renderFirstFrame
     * true, the first frame delivered stops the loader, is kept as currentBitmap and is shown with
     * the play icon. With false, frames show with the icon hidden until getCurrentFrame equals
     * getFrameCount minus one. For a 10-frame GIF that is frame 9, which stops the loader and is
     * shown with the icon.
     */
    private fun loadGif(renderFirstFrame: Boolean) {
        gifLoader = GifLoader()
        val frameListener = object : GifLoader.GifFrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                // Null frames are skipped without touching the view or the loader.
                if (bitmap != null) {
                    // Stop after the last frame, or right after the first one when only a preview is shown
                    var stopGif = gifLoader != null && gifLoader?.getCurrentFrame() == gifLoader?.getFrameCount()!! - 1
                    if (stopGif || renderFirstFrame) {
                        gifLoader?.stop()
                        gifLoader = null
                        stopGif = true
                    }
                    if (renderFirstFrame) {
                        currentBitmap = bitmap
                    }
                    showFrame(bitmap, stopGif)
                }
            }
        }
        gifLoader?.setFrameListener(frameListener)
        gifLoader?.load(MediaFileHelper.getMediaFile(mNotificationData.mMediaLocalPath))
        gifLoader?.start()
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, so showing and hiding it does not move the
     * other views.
     */
    private fun setPlayIconVisible(isVisible: Boolean) {
        if(isVisible) {
            findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.iv_gif_play_icon).visibility = View.INVISIBLE
        }
    }
}
