/*
 * Reports whether the device has a connected network, using the platform ConnectivityManager
 * reached through a weakly held context.
 */
package com.pritanor.android.utility

import android.content.Context
import android.net.ConnectivityManager
import java.lang.ref.WeakReference

class ConnectivityChecker private constructor(private val context: WeakReference<Context>) {

    /**
     * 0 when no network is connected, 1 otherwise.
     */
    @Suppress("DEPRECATION")
    fun getNetworkState(): Int {
        val manager = context.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A collected context, a missing service or no active network all give 0.
        return if (manager?.activeNetworkInfo?.isConnected == true) 1 else 0
    }

    companion object {
        /**
         * Each call builds a new checker around the given reference.
         */
        fun getInstance(context: WeakReference<Context>) = ConnectivityChecker(context)
    }
}
