/*
 * Opens the SDK's SQLite database through one shared helper and lets each table class create or
 * upgrade its own table. While onCreate or onUpgrade runs, getDatabase hands back the database
 * being set up, so table hooks that query through the helper do not reopen it. At other times it
 * opens the writable database and returns null on failure, which insert, update and delete turn
 * into -1 or 0.
 */
package com.pritanor.android.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import com.pritanor.android.logger.SMTLogger

/**
 * The SDK's database, holding the pushNotification and appInbox tables.
 */
class DatabaseHelper private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {

    private val tag = DatabaseHelper::class.java.simpleName

    /**
     * The database handed to onCreate or onUpgrade while they run: asking the helper for it again
     * then would open it recursively.
     */
    private var databaseInSetup: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        inSetup(db) { tables().forEach { it.createTable() } }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        inSetup(db) { tables().forEach { it.upgradeTable(oldVersion, newVersion) } }
    }

    /**
     * Builds fresh table objects on each call; the notification table is created or upgraded
     * before the inbox table.
     */
    private fun tables(): List<BaseDao> = listOf(NotificationTable(this), AppInboxDao(this))

    private fun inSetup(db: SQLiteDatabase, block: () -> Unit) {
        databaseInSetup = db
        try {
            block()
        } finally {
            // Cleared even when a hook throws, so later calls open the database normally.
            databaseInSetup = null
        }
    }

    /**
     * Null when the database cannot be opened.
     */
    fun getDatabase(): SQLiteDatabase? {
        databaseInSetup?.let { return it }
        return try {
            writableDatabase
        } catch (e: SQLiteException) {
            SMTLogger.e(tag, e.message.toString())
            null
        }
    }

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long =
        getDatabase()?.insert(table, nullColumnHack, values) ?: -1

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        getDatabase()?.update(table, values, whereClause, whereArgs) ?: 0

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        getDatabase()?.delete(table, whereClause, whereArgs) ?: 0

    companion object {
        private const val DATABASE_NAME = "smartech.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade, with the stored and new numbers, on
         * existing databases.
         */
        private const val DATABASE_VERSION = 3

        @Volatile
        private var instance: DatabaseHelper? = null

        /**
         * One helper per application.
         */
        fun getInstance(context: Context): DatabaseHelper {
            val appContext = context.applicationContext
            return synchronized(this) {
                // A helper built for another application context is replaced, not reused.
                instance?.takeIf { it.appContext === appContext }
                    ?: DatabaseHelper(appContext).also { instance = it }
            }
        }
    }
}
