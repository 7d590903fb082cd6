/*
 * Shows one ball set as tappable balls whose selected and disabled flags live in the BallItem
 * objects themselves, so picks survive rebinding and are visible to anyone holding the list. Each
 * tap flips one ball and checks whether the set is full. When it is, every unselected ball is
 * disabled; then all balls are redrawn and the listener is notified.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.util.inflate

/**
 * The balls of one set. A tap toggles a ball; once quantity balls are picked the others are
 * disabled. Each change is reported as listener.onChange(null, row, setFull).
 */
class BallSelectionAdapter(
    val items: List<BallItem.UserTicket>,
    private val quantity: Int,
    private val row: Int,
    private val listener: BallSelectionFragment.OnDisabilityStateChange
) : RecyclerView.Adapter<BallSelectionAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_ball))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ball = items[position]
        (holder.itemView as TextView).apply {
            text = ball.value
            // Disabled balls are dimmed to 30% opacity, and selected balls get the primary colour
            // as their background tint.
            alpha = if (ball.disabled) 0.3f else 1f
            backgroundTintList = if (ball.selected) ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary)) else null
            setOnClickListener {
                // Taps on disabled balls are ignored, so a full set can only change when a ball is
                // deselected.
                if (ball.disabled) return@setOnClickListener
                ball.selected = !ball.selected
                // With quantity 6, picking the sixth ball makes full true and disables the other
                // balls; deselecting one makes it false and enables them all again. With quantity
                // 0, the first tap already makes the set full.
                val full = items.count { it.selected } >= quantity
                items.forEach { it.disabled = full && !it.selected }
                // Refreshes the whole list because a single tap can change the disabled state of
                // every ball.
                notifyDataSetChanged()
                listener.onChange(null, row, full)
            }
        }
    }
}
