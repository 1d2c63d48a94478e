/*
 * Lets an inbox view ask for its messages to be loaded.
 */
package com.pritanor.android.inbox.view

interface InboxPresenter {
    fun loadInbox()
}
