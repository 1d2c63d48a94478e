/*
 * Keeps inbox messages in an SQLite table keyed by transaction id, each row holding a status
 * string, a published time and the raw payload text. Writes go through the DatabaseHelper wrapper.
 * Reads use its raw database and rebuild SMTNotificationData by parsing the stored payload with
 * PayloadParser, then attaching that payload and the row's status. An integer message type drives
 * both sides: queryInboxMessages turns it into a status filter, and getInboxStatus turns it into
 * the status to store. createTable has to run before other calls use the table.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.models.SMTNotificationData

class AppInboxDao(private val wrapper: DatabaseHelper) : BaseDao(wrapper) {
    private val tag = AppInboxDao::class.java.simpleName
    private val trIdColumn = "tr_id"
    private val statusColumn = "status"
    private val publishedDateColumn = "publishedDate"
    private val payloadColumn = "payload"
    private val tableName = "appInbox"

    companion object {
        private const val sentStatus = "sent"
        const val deliveredStatus = "delivered"
        const val viewedStatus = "viewed"
        const val clickedStatus = "clicked"
        const val dismissedStatus = "dismissed"

        fun getSentStatus() = sentStatus

        fun getDeliveredStatus() = deliveredStatus

        fun getViewedStatus() = viewedStatus

        fun getClickedStatus() = clickedStatus

        fun getDismissedStatus() = dismissedStatus
    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running it against an existing table changes nothing;
     * tr_id is the primary key and the other three columns reject null. Returns null when the
     * wrapper hands back no database.
     */
    private fun createInboxTableStatement(): SQLiteStatement? {
        SMTLogger.i(tag, "getAppInboxTableCreateStatement()")
        return wrapper.getDatabase()?.compileStatement("CREATE TABLE IF NOT EXISTS " +
                tableName + " ( " +
                trIdColumn + " TEXT PRIMARY KEY, " +
                statusColumn + " TEXT NOT NULL, " +
                publishedDateColumn + " LONG NOT NULL, " +
                payloadColumn + " TEXT NOT NULL  ) ")
    }

    /**
     * Use this method to clear inbox messages
     */
    fun clearInboxTable() {
        SMTLogger.i(tag, "clearInboxTable()")
        // No where clause or arguments are passed, so the deletion is not limited to any rows.
        wrapper.delete(tableName, null, null)
    }

    /**
     * Does nothing when no database is available, because the compiled statement is then null.
     */
    override fun createTable() {
        val sql = createInboxTableStatement()
        sql?.execute()
    }

    /**
     * Returns all columns, newest publishedDate first; the type chooses the status filter, and
     * types other than 2, 3 or 4 return every row. IS NOT also matches a NULL status, though the
     * schema forbids NULL.
     */
    private fun queryInboxMessages(inboxType: Int): Cursor? {
        SMTLogger.i(tag, "getInboxMessageQuery()")
        return wrapper.getDatabase()?.run {
            when (inboxType) {
                2 -> query(tableName, null,
                        " $statusColumn IS NOT ? ",
                        arrayOf(dismissedStatus),
                        null, null, " $publishedDateColumn DESC ")

                3 -> query(tableName, null,
                        " $statusColumn = ? ",
                        arrayOf(clickedStatus),
                        null, null, " $publishedDateColumn DESC ")

                // Type 4 keeps rows that are neither clicked nor dismissed, e.g. delivered or
                // viewed ones.
                4 -> query(tableName, null,
                        " $statusColumn IS NOT ? " +
                                " AND $statusColumn IS NOT ? ",
                        arrayOf(clickedStatus, dismissedStatus),
                        null, null, " $publishedDateColumn DESC ")

                else -> query(tableName, null, null, null, null, null,
                        " $publishedDateColumn DESC ")
            }
        }
    }

    /**
     * Maps a type to the status to write: 1 delivered, 2 viewed, 3 clicked, 4 dismissed, anything
     * else delivered. The numbering differs from queryInboxMessages, where 2 selects everything
     * not dismissed.
     */
    private fun getInboxStatus(inboxMessageType: Int): String {
        SMTLogger.i(tag, "getInboxStatus()")
        return when (inboxMessageType) {
            1 -> deliveredStatus
            2 -> viewedStatus
            3 -> clickedStatus
            4 -> dismissedStatus

            else -> deliveredStatus
        }
    }

    /**
     * A repeated transaction id collides with the tr_id primary key.
     */
    fun insertInboxMessage(notificationTransactionID: String, payload: String,
                           status: String, publishedDate: Long) {
        val contentValues = ContentValues()
        contentValues.put(trIdColumn, notificationTransactionID)
        contentValues.put(payloadColumn, payload)
        contentValues.put(publishedDateColumn, publishedDate)
        // A sent status is stored as delivered, so this method never writes the sent value; for
        // example, status "sent" lands in the row as "delivered".
        val inboxStatus = if (status == sentStatus) {
            deliveredStatus
        } else {
            status
        }
        contentValues.put(statusColumn, inboxStatus)
        wrapper.insert(tableName, null, contentValues)
    }

    /**
     * Walks rows in query order, newest first, and skips rows whose payload parse returns null, so
     * the list can be shorter than getInboxMessageCount for the same type.
     */
    fun getInboxMessages(inboxMessageType: Int): MutableList<SMTNotificationData> {
        val arrayList = mutableListOf<SMTNotificationData>()
        SMTLogger.i(tag, "getInboxMessages()")
        val cursor = queryInboxMessages(inboxMessageType)
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                    val parser = PayloadParser()
                    // Parser mode 3 is also used by getInboxMessageById; afterwards the status set
                    // on the model comes from the table column, not from the payload.
                    val model = parser.parse(payload, 3)
                    model?.setMPayload(payload)
                    model?.setMStatus(cursor.getString(cursor.getColumnIndex(statusColumn)))
                    model?.let {
                        arrayList.add(it)
                    }
                } while (cursor.moveToNext())
            }
        }
        // Closed outside the if so an empty cursor is released too.
        cursor?.close()
        return arrayList
    }

    fun getInboxMessageCount(inboxMessageType: Int): Int {
        SMTLogger.i(tag, "getInboxMessageCount()")
        val cursor = queryInboxMessages(inboxMessageType)
        // Counts rows without parsing them, so payloads that fail to parse are still counted; no
        // database yields 0.
        val count = cursor?.count ?: 0
        cursor?.close()
        return count
    }

    /**
     * Returns true only when at least one row with this tr_id changed; an unknown id or a thrown
     * exception yields false.
     */
    fun updateInboxMessageStatus(trId: String, inboxMessageType: Int): Boolean {
        SMTLogger.i(tag, "updateInboxMessageStatus()")
        val status = getInboxStatus(inboxMessageType)
        val contentValues = ContentValues()
        contentValues.put(statusColumn, status)
        var count = 0
        try {
            count = wrapper.update(tableName, contentValues,
                    " $trIdColumn = ?", arrayOf(trId))
            SMTLogger.e(tag, "updateInboxMessageStatus update count $count")
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
        return count > 0
    }

    /**
     * Replaces only the payload column for the notification's tr_id, leaving status and date as
     * they were. Exceptions are logged and swallowed, and nothing reports whether a row matched.
     */
    fun updateInboxMessagePayload(notification: SMTNotificationData) {
        SMTLogger.i(tag, "updateInboxMessagePayload()")
        try {
            SMTLogger.internal(tag, "${notification.getMTrid()} updated payload ${notification.getMPayload()}")
            val contentValues = ContentValues()
            contentValues.put(payloadColumn, notification.getMPayload())
            val whereClause = "$trIdColumn = ?"
            wrapper.update(tableName, contentValues,
                    whereClause,
                    arrayOf(notification.getMTrid()))
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }

    /**
     * Reads only the first matching row, which is the only one since tr_id is unique, and returns
     * null when there is no database, no row, or the payload fails to parse.
     */
    fun getInboxMessageById(notificationTransactionId: String): SMTNotificationData? {
        SMTLogger.i(tag, "getInboxMessageById()")
        val cursor = wrapper.getDatabase()?.query(tableName, null,
                " $trIdColumn = ? ", arrayOf(notificationTransactionId),
                null, null, null)
        var model: SMTNotificationData? = null
        cursor?.let {
            if (it.moveToFirst()) {
                val payload = it.getString(it.getColumnIndex(payloadColumn))
                val parser = PayloadParser()
                model = parser.parse(payload, 3)
                model?.setMPayload(payload)
                model?.setMStatus(it.getString(it.getColumnIndex(statusColumn)))
            }
        }
        cursor?.close()
        return model
    }

    /**
     * Schema version changes leave this table as it is.
     */
    override fun upgradeTable(oldVersion: Int, newVersion: Int) {}
}
