/*
 * Gives each table class create and upgrade hooks and a query that goes through the shared helper,
 * returning null when no database opens.
 */
package com.pritanor.android.database

import android.database.Cursor

/**
 * A table of the SDK's database: DatabaseHelper creates and upgrades it through these hooks.
 */
abstract class BaseDao(private val helper: DatabaseHelper) {

    abstract fun createTable()

    abstract fun upgradeTable(oldVersion: Int, newVersion: Int)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor? =
        helper.getDatabase()?.rawQuery(sql, selectionArgs)
}
