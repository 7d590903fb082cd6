/*
 * Binds each carousel item's lottery to a row showing its logo resource and localised name. The
 * adapter reads the list it was given and never changes it.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.LotteryCarouselItem
import uk.co.solrinex.multiapp.util.inflate

/** The lotteries to choose from in a carousel: logo and name. */
class LotteriesCarouselAdapter(private val items: List<LotteryCarouselItem>) : RecyclerView.Adapter<LotteriesCarouselAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_lottery_carousel))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val lottery = items[position].lottery
        // Both views are set on every bind, so a recycled row never keeps another lottery's logo
        // or name.
        holder.itemView.findViewById<ImageView>(R.id.logo).setImageResource(lottery.getLogo())
        holder.itemView.findViewById<TextView>(R.id.lotteryName).text = lottery.localisedName()
    }
}
