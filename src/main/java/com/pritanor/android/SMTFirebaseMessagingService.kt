/*
 * Abstract Firebase messaging service that adds Context-taking callbacks: subclasses must
 * implement message receipt and new-token handling, while the deleted-message, message-sent and
 * send-error hooks default to empty bodies.
 */
package com.pritanor.android

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

abstract class SMTFirebaseMessagingService : FirebaseMessagingService() {

    open fun onDeletedMessages(context: Context) {}

    open fun onMessageSent(context: Context, msgId: String?) {}

    abstract fun onMessageReceived(context: Context, message: RemoteMessage)

    open fun onSendError(context: Context, msgId: String?, error: Exception?) {}

    abstract fun onNewToken(context: Context, token: String)

}
