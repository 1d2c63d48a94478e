/*
 * Adds the given gap under every item, the last one included, by setting each item's bottom offset
 * and zeroing the other sides.
 */
package com.pritanor.android.inbox.utility

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves this many pixels below each item.
 */
class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, spacing)
    }
}
