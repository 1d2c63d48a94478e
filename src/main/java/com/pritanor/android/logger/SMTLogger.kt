/*
 * Passes each tag and message straight to the android.util.Log level of the same letter; internal
 * writes at verbose level.
 */
package com.pritanor.android.logger

import android.util.Log

/**
 * The SDK's log output, written through android.util.Log.
 */
object SMTLogger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    /**
     * Detail that only matters while working on the SDK itself.
     */
    fun internal(tag: String, message: String) {
        Log.v(tag, message)
    }
}
