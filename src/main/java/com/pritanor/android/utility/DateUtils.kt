/*
 * Stateless helpers that turn payload date strings into epoch milliseconds and into the inbox
 * display form. They also decode bitmaps from a file or resource, look up drawables by name and
 * build default notification options.
 */
package com.pritanor.android.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pritanor.android.notification.SMTNotificationOptions
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Dates of the notification payloads ("yyyy-MM-dd HH:mm:ss") and the bitmaps of the inbox views.
 */
object DateUtils {
    /**
     * Payload dates are parsed with Locale.US, so digits and separators read the same whatever the
     * device language. The time zone is the device default, and each call builds its own
     * SimpleDateFormat.
     */
    private const val PAYLOAD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    private const val DISPLAY_DATE_FORMAT = "dd MMM yyyy, HH:mm"

    /**
     * Throws ParseException for a date that is not in the payload format.
     */
    fun convertDateToMillis(date: String): Long =
        SimpleDateFormat(PAYLOAD_DATE_FORMAT, Locale.US).parse(date)!!.time

    /**
     * The payload date as shown in the inbox; empty when it is missing or not a payload date.
     */
    fun formatTimeStamp(date: String?): String {
        if (date.isNullOrEmpty()) return ""
        return try {
            // The date is parsed in the payload format and reformatted in the device locale. A
            // payload time of 10:00:00 shows as the day, the short month name, the year and 10:00.
            SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(convertDateToMillis(date))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    fun getBitmapFromPath(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    fun getBitmapFromResource(context: Context, resourceId: Int): Bitmap? =
        BitmapFactory.decodeResource(context.resources, resourceId)

    /**
     * The id of the drawable of this name in the app's package, 0 when there is none.
     */
    fun getResourceId(name: String?, context: Context): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)

    /**
     * Ignores the context and returns fresh options on each call.
     */
    fun getNotificationOptions(context: Context): SMTNotificationOptions = SMTNotificationOptions()
}
