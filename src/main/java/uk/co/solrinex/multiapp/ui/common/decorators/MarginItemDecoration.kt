package uk.co.solrinex.multiapp.ui.common.decorators

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Margins around each item; with firstToo false the first item gets no top margin. */
class MarginItemDecoration(
    private val top: Int = 0,
    private val end: Int = 0,
    private val bottom: Int = 0,
    private val start: Int = 0,
    private val firstToo: Boolean = true
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(start, if (firstToo || parent.getChildAdapterPosition(view) > 0) top else 0, end, bottom)
    }
}
