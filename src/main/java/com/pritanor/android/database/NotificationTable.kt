/*
 * Stores push notification payloads in one SQLite table keyed by tr_id, and answers lookups,
 * schedule queries and status updates against it. Each reader opens a cursor through dbHelper's
 * database, maps rows back to notification models through PayloadParser or SchedulePayloadParser,
 * and closes the cursor in finally. Most failures are caught and logged or printed, so callers get
 * false, 0, null or a silent no-op instead of an exception. Scheduled rows carry schedule_status
 * 's' until updateSchedulePNByCollapseKey moves other rows that share a collapse key to 'c'.
 * createTable or upgradeTable must have run before the other methods touch the collapse,
 * published_date or schedule columns.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.PayloadParser
import com.pritanor.android.notification.SchedulePayloadParser
import com.pritanor.android.notification.SMTSchedulePNData
import com.pritanor.android.notification.models.SMTNotificationData
import com.pritanor.android.utility.DateUtils
import com.pritanor.android.utility.trid.TridParser

/**
 * Table access object for pushNotification; every query goes through the DatabaseHelper passed in,
 * which is also handed to BaseDao.
 */
internal class NotificationTable(private val dbHelper: DatabaseHelper) : BaseDao(dbHelper) {

    private val tag = NotificationTable::class.java.simpleName
    /**
     * Column names shared by the schema, the inserts and every query; isDismissed and isClicked
     * appear only as literals in the SQL and reads below.
     */
    private val trIdColumn = "tr_id"
    private val payloadColumn = "payload"
    private val sourceColumn = "source"
    private val isDisplayedOnTrayColumn = "isDisplayedOnTray"
    private val timeColumn = "time"
    private val notifIdColumn = "notif_id"
    private val scheduledDateColumn = "scheduled_date"
    private val scheduleStatusColumn = "schedule_status"
    private val ttlColumn = "ttl"
    private val collapseColumn = "collapse"
    private val publishedDateColumn = "published_date"
    private val tableName = "pushNotification"

    /**
     * Does nothing when the helper has no open database, because the statement is then null.
     */
    override fun createTable() {
        val statement = createTableStatement()
        statement?.execute()
    }

    /**
     * IF NOT EXISTS makes a repeat call harmless. tr_id is the primary key, so a second insert
     * with the same trid conflicts. time and published_date are declared LONG, which gives them
     * numeric affinity in SQLite.
     */
    private fun createTableStatement(): SQLiteStatement? {
        SMTLogger.i(tag, "getNotificationTableCreateStatement")
        val database = dbHelper.getDatabase()
        return database?.compileStatement("CREATE TABLE IF NOT EXISTS $tableName ( $trIdColumn TEXT PRIMARY KEY, $payloadColumn TEXT NOT NULL, $sourceColumn TEXT NOT NULL, isDismissed INTEGER NOT NULL DEFAULT 0, isClicked INTEGER NOT NULL DEFAULT 0, $isDisplayedOnTrayColumn INTEGER NOT NULL DEFAULT 0, $timeColumn LONG NOT NULL, $notifIdColumn INTEGER NOT NULL DEFAULT 0, $scheduledDateColumn TEXT, $scheduleStatusColumn TEXT,$ttlColumn TEXT, $collapseColumn TEXT, $publishedDateColumn LONG  ) ")
    }

    /**
     * Each version step adds only the columns that step introduced. Example: oldVersion 1 runs
     * both blocks and adds five columns, while oldVersion 2 runs only the collapse and
     * published_date block.
     */
    override fun upgradeTable(oldVersion: Int, newVersion: Int) {
        SMTLogger.i(tag, "upgradeTable")
        // The three ALTERs share one try, so if the first one throws, the remaining columns of
        // this step are not added.
        if (oldVersion < 2) {
            try {
                dbHelper.getDatabase()?.compileStatement("ALTER TABLE $tableName ADD COLUMN $scheduledDateColumn TEXT;")?.execute()
                dbHelper.getDatabase()?.compileStatement("ALTER TABLE $tableName ADD COLUMN $scheduleStatusColumn TEXT;")?.execute()
                dbHelper.getDatabase()?.compileStatement("ALTER TABLE $tableName ADD COLUMN $ttlColumn TEXT;")?.execute()
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
                SMTLogger.i(tag, "upgradeTable older version < 2 exception ${e.message}")
            }
        }

        if (oldVersion < 3) {
            try {
                dbHelper.getDatabase()?.compileStatement("ALTER TABLE $tableName ADD COLUMN $collapseColumn TEXT;")?.execute()
                dbHelper.getDatabase()?.compileStatement("ALTER TABLE $tableName ADD COLUMN $publishedDateColumn LONG;")?.execute()
            } catch (e: Exception) {
                SMTLogger.e(tag, e.message.toString())
            }
        }
    }

    /**
     * Writes a plain, non-scheduled row marked as shown on the tray. The schedule fields are set
     * to empty strings so the 's' queries never match it, collapse and published_date stay null,
     * and notif_id takes its default of 0.
     */
    fun insertNotification(trid: String, payload: String, source: Int) {
        try {
            SMTLogger.i(tag, "insertNotification()")
            val contentValues = ContentValues()
            contentValues.put(trIdColumn, trid)
            contentValues.put(payloadColumn, payload)
            contentValues.put(sourceColumn, source)
            contentValues.put(timeColumn, System.currentTimeMillis())
            contentValues.put(isDisplayedOnTrayColumn, 1)
            contentValues.put(scheduledDateColumn, "")
            contentValues.put(scheduleStatusColumn, "")
            contentValues.put(ttlColumn, "")
            val value = dbHelper.insert(tableName, null, contentValues)
            SMTLogger.i(tag, "insertNotification() result $value")
            SMTLogger.internal("SMTNotificationTable", "Value: $value")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Stores the full parsed model, including schedule, collapse and notification id. If
     * mPublishedTimeStamp is null, the !! throws inside the try, the Throwable is caught and
     * printed, and no row is written.
     */
    fun insertNotificationData(trid: String, payload: String, source: Int, smtNotificationData: SMTNotificationData) {
        SMTLogger.i(tag, "insertNotification()")
        try {
            val contentValues = ContentValues()
            contentValues.put(trIdColumn, trid)
            contentValues.put(payloadColumn, payload)
            contentValues.put(sourceColumn, source)
            contentValues.put(timeColumn, System.currentTimeMillis())
            contentValues.put(isDisplayedOnTrayColumn, 1)
            contentValues.put(scheduledDateColumn, smtNotificationData.mScheduledDate)
            contentValues.put(scheduleStatusColumn, smtNotificationData.mScheduledPNStatus)
            contentValues.put(ttlColumn, smtNotificationData.mTtl)
            contentValues.put(collapseColumn, smtNotificationData.mCollapse)
            // published_date is stored as epoch millis so getUpdatedNotifications can aggregate it
            // with MAX.
            contentValues.put(publishedDateColumn, DateUtils.convertDateToMillis(smtNotificationData.mPublishedTimeStamp!!))
            contentValues.put(notifIdColumn, smtNotificationData.notificationId)
            val insertRowId = dbHelper.insert(tableName, null, contentValues)
            SMTLogger.i(tag, "insertNotification() 182 result $insertRowId")
            SMTLogger.d("ROW INSERTED ", insertRowId.toString())
        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    /**
     * A match on the derived trid returns true early. Otherwise, and for every other source, the
     * full trId is matched exactly. Any thrown error ends in the catch and returns false.
     */
    fun isNotificationPresent(trId: String, source: Int): Boolean {
        SMTLogger.i(tag, "findNotificationById()")
        var cursor: Cursor? = null
        try {
            if (source == 1 || source == 3) {
                // Ids ending in AR/IR are also looked up by their base trid
                if (trId.endsWith("AR") || trId.endsWith("IR")) {
                    val tr_id: String = TridParser.extractTrid(trId)
                    val tridPresent = isTridPresent(tr_id, false)
                    if (tridPresent) {
                        return true
                    }
                }
            } else if (source == 10) {
                // When the flag in the pair's first slot is true, its second value is searched as
                // a substring with a LIKE match. A null flag makes the !! throw, and the method
                // returns false.
                val gravitooParseTrid = TridParser.parseTridPair(trId)
                if (gravitooParseTrid.first!!) {
                    val tr_id: String = gravitooParseTrid.second
                    val tridPresent = isTridPresent(tr_id, true)
                    if (tridPresent) {
                        return true
                    }
                }
            }
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $trIdColumn = ? ", arrayOf(trId), null, null, null, null)
            }
            return cursor != null && cursor.count > 0
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * With isLike, the value is wrapped in % on both sides, so any tr_id containing it matches.
     * Any % or _ inside trid then also acts as a wildcard. Without isLike, this is an exact
     * equality test.
     */
    fun isTridPresent(trid: String, isLike: Boolean): Boolean {
        SMTLogger.i(tag, "isTridPresent()")
        var cursor: Cursor? = null
        try {
            if (isLike) {
                val database = dbHelper.getDatabase()
                if (database != null) {
                    cursor = database.query(tableName, null, " $trIdColumn LIKE ? ", arrayOf("%$trid%"), null, null, null, null)
                }
            } else {
                val database = dbHelper.getDatabase()
                if (database != null) {
                    cursor = database.query(tableName, null, " $trIdColumn = ? ", arrayOf(trid), null, null, null, null)
                }
            }
            return cursor != null && cursor.count > 0
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Returns rows whose status matches 's'. LIKE without wildcards is an equality test that
     * ignores case for ASCII, so 'S' matches too. The result is null when there is no database or
     * no matching row. It is an empty list when rows match but none parse.
     */
    fun getScheduledNotifications(): ArrayList<SMTSchedulePNData?>? {
        SMTLogger.i(tag, "getScheduledNotification()")
        var cursor: Cursor? = null
        val smtNotificationDataList = ArrayList<SMTSchedulePNData?>()
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $scheduleStatusColumn  like 's' ", null, null, null, null, null)
            }
            val payloadParser = SchedulePayloadParser()
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                    val source = cursor.getInt(cursor.getColumnIndex(sourceColumn))
                    val notificationData = payloadParser.parse(payload, source)
                    // The stored notif_id overrides whatever the parser produced, because the
                    // payload does not carry the id assigned on display.
                    notificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                    if (notificationData != null) {
                        smtNotificationDataList.add(SMTSchedulePNData(payload, notificationData))
                    }
                }
                return smtNotificationDataList
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Finds other still-scheduled rows in the same collapse group. A null collapseKey becomes the
     * string "null" through toString, so only rows whose collapse is literally "null" match.
     */
    fun getScheduledNotificationsExcludingTrid(trid: String, collapseKey: String?): ArrayList<SMTSchedulePNData?>? {
        SMTLogger.i(tag, "getScheduledNotificationWithNotCurrentTRID")
        val smtNotificationDataList = ArrayList<SMTSchedulePNData?>()
        val payloadParser = SchedulePayloadParser()
        var cursor: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $scheduleStatusColumn  like 's' and $trIdColumn <> ? and $collapseColumn = ? ", arrayOf(trid, collapseKey.toString()), null, null, null, null)
            }
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                    val source = cursor.getInt(cursor.getColumnIndex(sourceColumn))
                    val notificationData = payloadParser.parse(payload, source)
                    notificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                    if (notificationData != null) {
                        smtNotificationDataList.add(SMTSchedulePNData(payload, notificationData))
                    }
                }
                return smtNotificationDataList
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Reads isClicked, the same column isNotificationClicked reads, so the two return the same
     * value for the same trId. The value is read as a string and converted, and a missing row
     * gives false.
     */
    fun isNotificationRead(trId: String): Boolean {
        SMTLogger.i(tag, "findNotificationReadStatusById()")
        var cursor: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $trIdColumn = ? ", arrayOf(trId), null, null, null, null)
            }
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val isClickedStatus = cursor.getString(cursor.getColumnIndex("isClicked"))
                return isClickedStatus.toInt() == 1
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Rebuilds the model for one trid and attaches the raw payload and the stored notif_id. The
     * parser source is 3 or 10 when stored as such and 1 for anything else. Example: a stored
     * source of 2 is parsed as source 1.
     */
    fun getNotificationById(trId: String): SMTNotificationData? {
        SMTLogger.i(tag, "getNotificationById()")
        var cursor: Cursor? = null
        try {

            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $trIdColumn = ? ", arrayOf(trId), null, null, null, null)
            }
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val source = cursor.getString(cursor.getColumnIndex(sourceColumn))
                var ext_source = 1
                if (source.toInt() == 3) {
                    ext_source = 3
                } else if (source.toInt() == 10) {
                    ext_source = 10
                }

                val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                val payloadParser =
                    PayloadParser()
                val smtNotificationData = payloadParser.parse(payload, ext_source)
                smtNotificationData?.mPayload = payload
                smtNotificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                return smtNotificationData
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    fun isNotificationClicked(trId: String): Boolean {
        SMTLogger.i(tag, "getNotificationClickedStatus()")
        var cursor: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $trIdColumn = ? ", arrayOf(trId), null, null, null, null)
            }
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                val isClickedStatus = cursor.getString(cursor.getColumnIndex("isClicked"))
                return isClickedStatus.toInt() == 1
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * The query has no ORDER BY, so when several rows share the key, the id comes from whichever
     * row SQLite returns first. The result is 0 when none match.
     */
    fun getNotifierIdByCollapseKey(collapseKey: String): Int {
        SMTLogger.i(tag, "getNotifierIdByCollapseKey")
        SMTLogger.i(tag, "getNotifierIdByCollapseKey")
        var notifierId = 0
        var cursor: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, null, " $collapseColumn = ? ", arrayOf(collapseKey), null, null, null, null)
            }
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                notifierId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return notifierId
    }

    /**
     * Putting trid back into its own key column leaves it unchanged; only schedule_status actually
     * changes.
     */
    fun updateScheduledPNStatus(trid: String, scheduledPNStatus: String) {
        SMTLogger.i(tag, "updateScheduledPNStatus()")
        try {
            val contentValues = ContentValues()
            contentValues.put(trIdColumn, trid)
            contentValues.put(scheduleStatusColumn, scheduledPNStatus)
            val updateResult = dbHelper.update(tableName, contentValues, "$trIdColumn = ?", arrayOf(trid))
            SMTLogger.i(tag, "updateScheduledPNStatus() result $updateResult")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The ttl column receives the same value as the scheduled date.
     */
    fun updateSchedulePNDateAndTTL(trid: String, scheduledDate: String, scheduledPNStatus: String) {
        try {
            val contentValues = ContentValues()
            contentValues.put(scheduledDateColumn, scheduledDate)
            contentValues.put(scheduleStatusColumn, scheduledPNStatus)
            contentValues.put(ttlColumn, scheduledDate)
            val updateResult = dbHelper.update(tableName, contentValues, "$trIdColumn = ?", arrayOf(trid))
            SMTLogger.i(tag, "updateSchedulePNDateAndTTL() result $updateResult")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * columnName is used directly as the ContentValues key, so it must name an existing column
     * such as isClicked or isDismissed. The boolean is stored as 1 or 0 to match the INTEGER
     * flags.
     */
    fun updateNotification(trid: String, columnName: String, value: Boolean) {
        try {
            SMTLogger.i(tag, "updateNotification()")
            val contentValues = ContentValues()
            contentValues.put(columnName, if (value) 1 else 0)
            val updateResult = dbHelper.update(tableName, contentValues, " $trIdColumn = ? ", arrayOf(trid))
            SMTLogger.i(tag, "updateNotification() result $updateResult")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Marks every other row with collapse key col as 'c'. After this, the 's' queries above no
     * longer return those rows. The row for trid itself keeps its status.
     */
    fun updateSchedulePNByCollapseKey(trid: String, col: String) {
        try {
            SMTLogger.i(tag, "updateSchedulePNByCollapseKey")
            val contentValues = ContentValues()
            contentValues.put(scheduleStatusColumn, "c")
            val updateResult = dbHelper.update(tableName, contentValues,  "$trIdColumn <> ? and $collapseColumn = ?", arrayOf(trid, col))
            SMTLogger.i(tag, "updateSchedulePNByCollapseKey result $updateResult")
            SMTLogger.d("UPDATED_QUERY", updateResult.toString())
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Updates zero rows when trid is not present; the count is only logged.
     */
    fun updateNotificationId(trid: String, notificationId: Int) {
        SMTLogger.i(tag, "updateNotificationId()")
        try {
            SMTLogger.i(tag, "updateNotificationId()")
            val contentValues = ContentValues()
            contentValues.put(notifIdColumn, notificationId)
            val updateResult = dbHelper.update(tableName, contentValues, " $trIdColumn = ? ", arrayOf(trid))
            SMTLogger.i(tag, "updateNotificationId() result $updateResult")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Removes rows whose insert time is at or before currentTime. The bound string is compared
     * numerically because time has numeric affinity. Example: currentTime 1000 deletes a row with
     * time 1000 but keeps one with 1001.
     */
    fun deleteNotifications(currentTime: Long) {
        SMTLogger.i(tag, "deleteNotifications()")
        try {
            val deletionResult = dbHelper.delete(tableName, " $timeColumn <= ? ", arrayOf(currentTime.toString()))
            SMTLogger.i(tag, "deleteNotifications() result $deletionResult")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Returns null for an empty or unparseable key list, no database, no match or an exception.
     * Otherwise it returns one parsed model per collapse group.
     */
    fun getUpdatedNotifications(mStrCollapse: String): ArrayList<SMTNotificationData>? {
        SMTLogger.i(tag, "getUpdatedPN")
        var cursor: Cursor? = null
        try {
            val database = dbHelper.getDatabase()
            val collapseKeys = parseCollapseKeys(mStrCollapse)
            if (collapseKeys.isEmpty()) {
                return null
            }
            if (database != null) {
                // One ? per key keeps each key bound as a parameter. Example: three keys give IN
                // (?,?,?).
                val placeholders = collapseKeys.joinToString(",") { "?" }
                // The results are grouped by collapse, so each key yields at most one row. The
                // having clause MAX(published_date) drops groups whose largest published_date is
                // null or zero.
                cursor = database.query(tableName, null, " $collapseColumn IN ($placeholders) ", collapseKeys.toTypedArray(), collapseColumn, null, "MAX($publishedDateColumn)", null)
            }
            if (cursor != null && cursor.count > 0) {
                val smtNotificationDataList = ArrayList<SMTNotificationData>()
                while (cursor.moveToNext()) {
                    val source = cursor.getString(cursor.getColumnIndex(sourceColumn))
                    // This mapping differs from getNotificationById. Only a stored source of 1 is
                    // parsed as 1; every other value, including 10, is parsed as 3.
                    var ext_source = 3
                    if (source.toInt() == 1) {
                        ext_source = 1
                    }
                    val payload = cursor.getString(cursor.getColumnIndex(payloadColumn))
                    val notificationData = PayloadParser().parse(payload, ext_source)
                    notificationData?.mPayload = payload
                    SMTLogger.d("PAYLOAD ",payload)
                    notificationData?.notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                    if (notificationData != null) {
                        smtNotificationDataList.add(notificationData)
                    }
                }
                return smtNotificationDataList
            } else {
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Splits a comma-separated list of keys that may be quoted with ' or ". Outside quotes,
     * whitespace is dropped and empty items are skipped. Inside quotes, everything is kept and a
     * doubled quote stands for one literal quote. Example: 'a''b', c d,,"" gives [a'b, cd, and an
     * empty string]. An unterminated quote keeps the rest of the text, commas included, in the
     * last key.
     */
    private fun parseCollapseKeys(list: String): List<String> {
        val keys = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var hasToken = false
        var i = 0
        while (i < list.length) {
            val c = list[i]
            if (quote != null) {
                if (c == quote) {
                    // Looking one character ahead tells an escaped quote, which is appended once
                    // while its pair is skipped, from the quote that closes the token.
                    if (i + 1 < list.length && list[i + 1] == quote) {
                        current.append(c)
                        i++
                    } else {
                        quote = null
                    }
                } else {
                    current.append(c)
                }
            } else if (c == '\'' || c == '"') {
                quote = c
                // hasToken is set at the opening quote, so a quoted empty key like "" is still
                // emitted.
                hasToken = true
            } else if (c == ',') {
                if (hasToken) keys.add(current.toString())
                current.setLength(0)
                hasToken = false
            } else if (!c.isWhitespace()) {
                current.append(c)
                hasToken = true
            }
            i++
        }
        if (hasToken) keys.add(current.toString())
        return keys
    }

    /**
     * Reads SQLite's implicit rowid for the trid; 0 is returned when no row matches or the query
     * fails.
     */
    fun getRowIdByTrid(trId: String): Int {
        SMTLogger.i(tag, "getRowIdByTrid()")
        var cursor: Cursor? = null
        var rowId = 0
        try {
            val database = dbHelper.getDatabase()
            if (database != null) {
                cursor = database.query(tableName, arrayOf("rowid"), " $trIdColumn = ? ", arrayOf(trId), null, null, null, null)
            }
            if (cursor != null && cursor.moveToFirst()) {
                rowId = cursor.getInt(0)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            cursor?.close()
        }
        return rowId
    }

    /**
     * Runs through BaseDao's rawQuery instead of dbHelper's database. The result is 0 when the
     * trid is missing or the query throws.
     */
    fun getNotificationIdByTrid(trId: String): Int {
        val query = "SELECT $notifIdColumn from $tableName where $trIdColumn = ?"
        var notificationId = 0
        var cursor: Cursor? = null
        try {
            cursor = rawQuery(query, arrayOf(trId))
            if (cursor != null) {
                // The first row with a positive notification id wins
                while (cursor.moveToNext()) {
                    // Because tr_id is the primary key, at most one row comes back. The loop
                    // therefore returns that row's value, even when it is 0 or negative.
                    notificationId = cursor.getInt(cursor.getColumnIndex(notifIdColumn))
                    if (notificationId > 0) {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        } finally {
            cursor?.close()
        }
        return notificationId
    }

}
