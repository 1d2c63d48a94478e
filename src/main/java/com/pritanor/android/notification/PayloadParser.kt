/*
 * Copies a payload's fields one by one into SMTNotificationData, with nested lists for action
 * buttons and carousel items; an exception from any field makes the whole result null. The same
 * parser reads back payloads that MediaDownloader has rewritten, picking up its local media paths.
 * SchedulePayloadParser only delegates here.
 */
package com.pritanor.android.notification

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.models.SMTActionButtonData
import com.pritanor.android.notification.models.SMTCarouselItemData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a notification payload, the same JSON whatever its source (1 push, 3 inbox, 10 partner).
 * Returns null when the payload is not such JSON, lacks its trid or has no valid published date.
 * Media not downloaded yet has an empty local path: the views load "local" images before that.
 */
class PayloadParser {
    private val tag = PayloadParser::class.java.simpleName

    fun parse(payload: String, source: Int): SMTNotificationData? {
        return try {
            val json = JSONObject(payload)
            val notification = SMTNotificationData()
            // getString throws for a missing trid or publishedDate, which ends in null.
            notification.mTrid = json.getString("trid")
            notification.mPublishedTimeStamp = json.getString("publishedDate")
            // The result is dropped: this call only makes an invalid date throw.
            DateUtils.convertDateToMillis(notification.mPublishedTimeStamp)
            notification.mTitle = json.text("title")
            notification.mMessage = json.text("message")
            notification.mDeepLinkPath = json.text("deeplink")
            notification.mNotificationType = json.text("type")
            notification.mMediaUrl = json.text("mediaUrl")
            notification.mMediaLocalPath = json.optString("mediaLocalPath")
            notification.mCollapse = json.text("collapse")
            notification.mScheduledDate = json.text("scheduledDate")
            notification.mTtl = json.text("ttl")
            // An absent or non-array actionButtons or carousel leaves the list null, not empty,
            // and any non-object element fails the parse.
            notification.mActionButtonList = json.optJSONArray("actionButtons")?.objects()?.mapTo(ArrayList()) {
                SMTActionButtonData().apply {
                    actionName = it.text("actionName")
                    actionDeeplink = it.text("actionDeeplink")
                }
            }
            // Item order matches the payload's array, which MediaDownloader relies on when it
            // writes paths back by index.
            notification.mCarouselList = json.optJSONArray("carousel")?.objects()?.mapTo(ArrayList()) {
                SMTCarouselItemData().apply {
                    imgTitle = it.text("imgTitle")
                    imgMsg = it.text("imgMsg")
                    imgUrl = it.text("imgUrl")
                    imgDeeplink = it.text("imgDeeplink")
                    mMediaLocalPath = it.optString("imgLocalPath")
                }
            }
            notification
        } catch (e: Exception) {
            // source is used only in this log line.
            SMTLogger.e(tag, "payload of source $source not parsed: ${e.message}")
            null
        }
    }

    /**
     * A missing key and a JSON null both give null; e.g. {"title": null} leaves mTitle null.
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}

/**
 * Reads the payload of a scheduled notification: the same JSON as any other.
 */
class SchedulePayloadParser {
    fun parse(payload: String, source: Int): SMTNotificationData? = PayloadParser().parse(payload, source)
}

/**
 * A scheduled notification with the payload it was stored with.
 */
class SMTSchedulePNData(val payload: String, val data: SMTNotificationData)
