/*
 * Renders a fixed list of draws as text rows, each showing the draw's date and number, and
 * highlights one row chosen through selectAt. The selection is a single position held in the
 * adapter, and selectAt redraws every row so that both the old and the new pick restyle.
 */
package uk.co.solrinex.multiapp.ui.checker.main

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.ResultCarouselItem
import uk.co.solrinex.multiapp.util.format
import uk.co.solrinex.multiapp.util.inflate

/** The draws of the checker's results carousel: date and draw number; the selected one in bold and colour. */
class ResultCarouselAdapter(private val items: List<ResultCarouselItem>) : RecyclerView.Adapter<ResultCarouselAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * NO_POSITION (-1) matches no index, so every row is drawn unselected until selectAt is
     * called.
     */
    private var selected = RecyclerView.NO_POSITION

    fun selectAt(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_result_carousel))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = items[position].result
        (holder.itemView as TextView).apply {
            // A null draw number leaves a bare "#" after the formatted date.
            text = "${result.resultDate.format("EEE d MMM")} #${result.drawNumber ?: ""}"
            val isSelected = position == selected
            setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(ContextCompat.getColor(context, if (isSelected) R.color.colorPrimary else R.color.disabled))
        }
    }
}
