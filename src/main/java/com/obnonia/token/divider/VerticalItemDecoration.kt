package com.obnonia.token.divider

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [space] pixels between one list row and the next.
 */
class VerticalItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The first row gets no gap above it, so the space lies only between rows.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = space
        }
    }
}
