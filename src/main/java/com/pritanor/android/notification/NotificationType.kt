/*
 * InboxAdapter matches payload type strings to these exactly and uses each constant's ordinal as
 * the view type.
 */
package com.pritanor.android.notification

/**
 * The "type" of a notification payload; the inbox shows each with its own view.
 */
enum class NotificationType(val type: String) {
    SIMPLE("simple"),
    IMAGE("image"),
    GIF("gif"),
    CAROUSEL_LANDSCAPE("carousel_landscape"),
    CAROUSEL_PORTRAIT("carousel_portrait")
}
