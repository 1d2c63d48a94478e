/*
 * Receives the adapter position of an item swiped away in SwipeToDeleteCallback.
 */
package com.pritanor.android.inbox.utility

interface SwipeListener {
    fun onSwiped(position: Int)
}
