/*
 * Strips one AR or IR ending from a reply trid to get its base trid.
 */
package com.pritanor.android.utility.trid

/**
 * A trid ending in AR or IR is a reply to the notification whose trid is the part before it.
 */
object TridParser {
    private val replySuffixes = listOf("AR", "IR")

    /**
     * "base7AR" gives "base7", and "t1" comes back unchanged. Only one ending is removed, so
     * "xARAR" gives "xAR".
     */
    fun extractTrid(trid: String): String =
        replySuffixes.firstOrNull { trid.endsWith(it) }?.let { trid.removeSuffix(it) } ?: trid

    /**
     * Whether the id carries a base trid, and that base (the id itself when it carries none).
     */
    fun parseTridPair(trid: String): Pair<Boolean?, String> {
        // The first value is true for "base7AR" and false for "t1". It is never null despite the
        // nullable type.
        val base = extractTrid(trid)
        return Pair(base != trid, base)
    }
}
