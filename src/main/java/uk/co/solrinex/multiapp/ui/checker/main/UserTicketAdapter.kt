/*
 * Binds a lottery's checked tickets into rows, toggling the prize, wrong-day, raffle and edit
 * controls from each ticket's fields. Lists arrive through update, which hands them to an
 * AsyncListDiffer so that only changed rows rebind, and every read goes through
 * differ.currentList. Button taps go to the listener together with the adapter's lottery.
 */
package uk.co.solrinex.multiapp.ui.checker.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.util.inflate
import uk.co.solrinex.multiapp.util.visibleIf

/**
 * A lottery's tickets on the checker: name, balls (matched ones marked), prize text, the wrong-day
 * flag and raffle counts; edit and delete buttons in edit mode.
 */
class UserTicketAdapter(
    private val lottery: Lottery,
    private val listener: CheckerFragment.OnItemClick,
    private val fragment: Fragment
) : RecyclerView.Adapter<UserTicketAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Rows are matched by id and rebound when the items differ by equals, so an edited ticket with
     * the same id updates its row in place rather than moving it.
     */
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<UserTicketItem.Checker>() {
        override fun areItemsTheSame(oldItem: UserTicketItem.Checker, newItem: UserTicketItem.Checker) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: UserTicketItem.Checker, newItem: UserTicketItem.Checker) = oldItem == newItem
    })

    /**
     * AsyncListDiffer ignores a list instance it already holds, so callers should pass a new list
     * rather than change one already submitted.
     */
    fun update(tickets: ArrayList<UserTicketItem.Checker>) = differ.submitList(tickets)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_user_ticket))

    override fun getItemCount() = differ.currentList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = differ.currentList[position]
        val view = holder.itemView
        // A ticket without its own name shows the lottery's localised name.
        view.findViewById<TextView>(R.id.ticketName).text = ticket.name ?: lottery.localisedName()
        view.findViewById<LinearLayout>(R.id.ticketBalls).apply {
            // A recycled row still holds the previous ticket's balls, so they are cleared before
            // this ticket's balls are added.
            removeAllViews()
            ticket.balls.forEach { ball ->
                addView((inflate(R.layout.item_ball) as TextView).apply {
                    text = ball.value
                    setBackgroundResource(if (ball.match) R.drawable.ball_match else R.drawable.ball)
                })
            }
        }
        // The prize line is hidden when its text is empty.
        view.findViewById<TextView>(R.id.ticketPrize).apply { text = ticket.prize; visibleIf(ticket.prize.isNotEmpty()) }
        view.findViewById<View>(R.id.invalidDate).visibleIf(ticket.invalidDate)
        view.findViewById<TextView>(R.id.raffles).apply {
            // The raffle text is set whether or not it shows, but it is visible only when the
            // ticket has nested lottery results.
            visibleIf(ticket.numberOfNestedLotteryResults > 0)
            text = fragment.getString(R.string.checker_raffles, ticket.extraResultAmount, ticket.extraResultCount, ticket.numberOfNestedLotteryResults)
        }
        view.findViewById<View>(R.id.edit).apply {
            visibleIf(ticket.isEditing)
            // Each lambda captures the ticket from this bind, so a rebound row reports its current
            // ticket.
            setOnClickListener { listener.onEditTicketClick(ticket, lottery) }
        }
        view.findViewById<View>(R.id.delete).apply {
            visibleIf(ticket.isEditing)
            setOnClickListener { listener.onDeleteTicketClick(ticket) }
        }
    }
}
