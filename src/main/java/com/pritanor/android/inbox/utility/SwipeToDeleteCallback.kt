/*
 * Turns swipes on a RecyclerView into SwipeListener calls and draws the icon beside the moving
 * item. Dragging is off: there are no drag directions and onMove returns false.
 */
package com.pritanor.android.inbox.utility

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * An item swiped away either way is handed to the listener; while it moves, the icon shows on the
 * side it uncovers.
 */
class SwipeToDeleteCallback(private val listener: SwipeListener, private val icon: Drawable) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position can be RecyclerView.NO_POSITION (-1) if the item is already leaving the
        // list.
        listener.onSwiped(viewHolder.adapterPosition)
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val item = viewHolder.itemView
        // Centres the icon vertically: an item 120 px high with a 48 px icon gives a margin of 36,
        // so the icon sits 36 px in from the uncovered edge.
        val margin = (item.height - icon.intrinsicHeight) / 2
        val top = item.top + margin
        val left = if (dX > 0) item.left + margin else item.right - margin - icon.intrinsicWidth
        icon.setBounds(left, top, left + icon.intrinsicWidth, top + icon.intrinsicHeight)
        if (dX != 0f) icon.draw(canvas)
    }
}
