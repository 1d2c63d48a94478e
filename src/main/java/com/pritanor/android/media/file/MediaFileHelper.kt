/*
 * Maps a stored local media path to a File; a directory at that path also gives null.
 */
package com.pritanor.android.media.file

import java.io.File

object MediaFileHelper {
    /**
     * The downloaded media file at this path, or null when there is none.
     */
    fun getMediaFile(path: String?): File? = path?.let { File(it) }?.takeIf { it.isFile }
}
