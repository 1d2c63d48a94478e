/*
 * Fetches media on a two-thread pool shared by all instances, so at most two downloads run at
 * once, and reports back through the main looper. A notification without carousel items gets one
 * file named after its trid, and each carousel item gets a file named trid_index. After all files
 * land, an inbox message's payload is rewritten with the paths, under the keys PayloadParser reads
 * them from, and saved through AppInboxDao.
 */
package com.pritanor.android.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.database.AppInboxDao
import com.pritanor.android.database.DatabaseHelper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTNotificationData
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads a notification's media, or each carousel item's, into the app's files and sets the
 * local paths. For an inbox message the paths are also written into its stored payload, so the
 * inbox does not download them again.
 */
class MediaDownloader {
    private val tag = MediaDownloader::class.java.simpleName

    /**
     * Called on the main thread with the same notification that was handed to download.
     */
    interface DownloadListener {
        fun onDownloadSuccess(notification: SMTNotificationData)

        fun onDownloadFailure(notification: SMTNotificationData)
    }

    fun download(context: Context, notification: SMTNotificationData, listener: DownloadListener) {
        val appContext = context.applicationContext
        executor.execute {
            val downloaded = try {
                val carousel = notification.mCarouselList
                // A null carousel and an empty one both mean single media.
                if (carousel.isNullOrEmpty()) {
                    notification.mMediaLocalPath = fetch(appContext, notification.mMediaUrl, notification.mTrid)
                } else {
                    // E.g. trid t1 with two items writes smt_media/t1_0 and smt_media/t1_1. If one
                    // item fails, the rest are skipped and the whole download fails, though paths
                    // already set stay on the items.
                    carousel.forEachIndexed { index, item ->
                        item.mMediaLocalPath = fetch(appContext, item.imgUrl, "${notification.mTrid}_$index")
                    }
                }
                // The payload is rewritten only after every file is fetched.
                if (notification.mIsForInbox) storeLocalPaths(appContext, notification)
                true
            } catch (e: Exception) {
                SMTLogger.e(tag, "media of ${notification.mTrid} not downloaded: $e")
                false
            }
            mainHandler.post {
                if (downloaded) listener.onDownloadSuccess(notification) else listener.onDownloadFailure(notification)
            }
        }
    }

    private fun fetch(context: Context, url: String?, name: String): String {
        // A file of the same name is overwritten, and a null URL makes URL() throw, failing the
        // download.
        val file = File(File(context.filesDir, "smt_media").apply { mkdirs() }, name)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) throw IOException("media server answered ${connection.responseCode}")
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        return file.absolutePath
    }

    private fun storeLocalPaths(context: Context, notification: SMTNotificationData) {
        val payload = JSONObject(notification.mPayload)
        val carousel = notification.mCarouselList
        if (carousel.isNullOrEmpty()) {
            payload.put("mediaLocalPath", notification.mMediaLocalPath)
        } else {
            // The payload's carousel array and mCarouselList are in the same order, since the
            // parser builds the list from that array, so index i matches; imgLocalPath is the key
            // the parser reads back.
            val items = payload.getJSONArray("carousel")
            carousel.forEachIndexed { index, item -> items.getJSONObject(index).put("imgLocalPath", item.mMediaLocalPath) }
        }
        notification.mPayload = payload.toString()
        AppInboxDao(DatabaseHelper.getInstance(context)).updateInboxMessagePayload(notification)
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(2)
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
