package com.pritanor.android.notification

/**
 * How notifications are drawn: placeHolderIcon names the drawable shown until media is loaded.
 */
class SMTNotificationOptions(val placeHolderIcon: String = "smt_placeholder")
